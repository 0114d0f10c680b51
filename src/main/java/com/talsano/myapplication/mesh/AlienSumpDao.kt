package com.talsano.myapplication.mesh

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface AlienSumpDao {

    /**
     * IGNORE keeps the first stored copy of a messageId; a duplicate insert returns -1 instead of
     * throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfNew(packet: AlienSumpEntity): Long

    /**
     * Rows are matched by messageId, so an unknown id changes nothing.
     */
    @Update
    suspend fun update(packet: AlienSumpEntity)

    // Packets that have hops remaining and should be rebroadcast
    @Query("SELECT * FROM alien_sump WHERE hopCount < maxHops ORDER BY receivedAtMs ASC")
    suspend fun getPendingRelays(): List<AlienSumpEntity>

    // TTL cleanup — remove packets received before cutoffMs
    @Query("DELETE FROM alien_sump WHERE receivedAtMs < :cutoffMs")
    suspend fun deleteExpired(cutoffMs: Long)

    @Query("SELECT COUNT(*) FROM alien_sump")
    suspend fun count(): Int
}
