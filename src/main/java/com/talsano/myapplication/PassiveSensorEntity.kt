package com.talsano.myapplication

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A passive sensor reading waiting to be transmitted. */
@Entity(tableName = "passive_sensor_sump")
data class PassiveSensorEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val vector: String,
    val rawPayload: String,
    val deviceId: String,
    val capturedAt: Long,
    val transmitted: Boolean,
)

@Dao
interface PassiveSensorDao {
    /** Readings not yet transmitted. */
    @Query("SELECT COUNT(*) FROM passive_sensor_sump WHERE transmitted = 0")
    suspend fun countPending(): Int
}
