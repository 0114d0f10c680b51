package com.talsano.myapplication

internal object JobOrchestratorCaptureNfcRfidUidHex : (Byte) -> CharSequence {
    /**
     * Always gives two uppercase hex digits; a negative byte such as -1 gives FF.
     */
    override fun invoke(value: Byte): CharSequence = String.format("%02X", value)
}
