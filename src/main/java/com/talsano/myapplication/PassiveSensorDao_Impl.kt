package com.talsano.myapplication

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import kotlin.reflect.KClass

public class PassiveSensorDao_Impl(
  private val __db: RoomDatabase,
) : PassiveSensorDao {
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  public override suspend fun countPending(): Int = performSuspending(__db, true, false) { _connection ->
    val _stmt = _connection.prepare("SELECT COUNT(*) FROM passive_sensor_sump WHERE transmitted = 0")
    try {
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }
}
