/*
 * Room access to call_log: inserts replace any row with the same id, reads return the newest 50 by
 * startMs.
 */
package com.talsano.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CallLogDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: CallLogEntity)

    @Query("SELECT * FROM call_log ORDER BY startMs DESC LIMIT 50")
    suspend fun getRecent(): List<CallLogEntity>

    /**
     * Keeps only the 100 latest rows by startMs.
     */
    @Query("DELETE FROM call_log WHERE id NOT IN (SELECT id FROM call_log ORDER BY startMs DESC LIMIT 100)")
    suspend fun trimOld()
}
