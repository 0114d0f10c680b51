package com.talsano.myapplication

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class PassiveSensorDao_Impl(
  private val __db: RoomDatabase,
) : PassiveSensorDao {
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
