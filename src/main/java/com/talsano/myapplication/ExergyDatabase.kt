/*
 * Declares the Room database that holds the eight entity tables at schema version 12 and hands out
 * one DAO per table. getDatabase is the single entry point and builds the instance on first use.
 */
package com.talsano.myapplication

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.talsano.myapplication.mesh.AlienSumpDao
import com.talsano.myapplication.mesh.AlienSumpEntity

/** The app's Room database (schema version 12); its implementation is ExergyDatabase_Impl. */
@Database(
    entities = [
        JobStateEntity::class, PassiveSensorEntity::class, DLTNMessageEntity::class,
        DLTNContactEntity::class, NodeBookEntity::class, GhostDropEntity::class,
        CallLogEntity::class, AlienSumpEntity::class,
    ],
    version = 12,
    exportSchema = false,
)
abstract class ExergyDatabase : RoomDatabase() {
    abstract fun jobStateDao(): JobStateDao
    abstract fun passiveSensorDao(): PassiveSensorDao
    abstract fun dltnMessageDao(): DLTNMessageDao
    abstract fun dltnContactDao(): DLTNContactDao
    abstract fun nodeBookDao(): NodeBookDao
    abstract fun ghostDropDao(): GhostDropDao
    abstract fun callLogDao(): CallLogDao
    abstract fun alienSumpDao(): AlienSumpDao

    companion object {
        const val NAME = "exergy_database"

        @Volatile private var instance: ExergyDatabase? = null

        /** The one shared database of the process. */
        fun getDatabase(context: Context): ExergyDatabase = instance ?: synchronized(this) {
            // The second null check inside the lock stops two threads that both saw null from
            // building two databases. The application context is used so the singleton never holds
            // on to an activity.
            instance ?: Room.databaseBuilder(context.applicationContext, ExergyDatabase::class.java, NAME)
                .build().also { instance = it }
        }
    }
}
