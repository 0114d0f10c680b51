package com.talsano.myapplication

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.wifi.WifiManager

/**
 * The service's spatial fingerprint for position sync: the Wi-Fi networks of the last scan and
 * the latest magnetometer reading.
 */
class Assa(context: Context) : SensorEventListener {
    private val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
    @Volatile private var magnetic = FloatArray(0)

    init {
        val sensors = context.getSystemService(SensorManager::class.java)
        sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
    }

    /** BSSID → RSSI (dBm) of the last Wi-Fi scan. */
    fun buildBssidPayload(): Map<String, Int> = wifi.scanResults.associate { it.BSSID to it.level }

    /** The latest [x, y, z] field in µT; empty before the first reading. */
    fun magneticVector(): FloatArray = magnetic

    /** HIGH with three networks or more and a field reading, LOW with any of them, else NONE. */
    fun spatialConfidence(): String {
        val networks = wifi.scanResults.size
        return when {
            networks >= 3 && magnetic.isNotEmpty() -> "HIGH"
            networks > 0 || magnetic.isNotEmpty() -> "LOW"
            else -> "NONE"
        }
    }

    override fun onSensorChanged(event: SensorEvent) { magnetic = event.values.copyOf(3) }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
