package com.talsano.myapplication

/**
 * Kinds of jobs, each mapped to a one-byte opcode.
 */
enum class JobType(val opcode: Byte) {
    /**
     * Opcodes run 0x01 to 0x0A in declaration order.
     */
    OPTICAL(0x01),
    GEOSPATIAL(0x02),
    AMBIENT(0x03),
    KINEMATIC(0x04),
    NFC_RFID(0x05),
    MAGNETOMETER(0x06),
    STORAGE_PING(0x07),
    NETWORK_DENSITY(0x08),
    BIOMETRIC_GATE(0x09),
    ASYNC_COMPUTE(0x0A)
}
