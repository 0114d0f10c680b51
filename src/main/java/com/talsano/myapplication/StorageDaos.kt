package com.talsano.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NodeBookDao {
    @Query("SELECT * FROM node_book ORDER BY alias")
    suspend fun getAll(): List<NodeBookEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: NodeBookEntity)

    @Query("DELETE FROM node_book WHERE nodeId = :nodeId")
    suspend fun delete(nodeId: String)
}

@Dao
interface DLTNContactDao {
    @Query("SELECT * FROM dltn_contacts ORDER BY lastSeenMs DESC")
    suspend fun getAllContacts(): List<DLTNContactEntity>

    @Query("DELETE FROM dltn_contacts WHERE nodeId = :nodeId")
    suspend fun delete(nodeId: String)
}

@Dao
interface DLTNMessageDao {
    /** Every peer that a message was exchanged with. */
    @Query("SELECT DISTINCT CASE WHEN direction = 'IN' THEN fromNodeId ELSE toNodeId END FROM dltn_messages")
    suspend fun getAllContactNodeIds(): List<String>

    @Query("UPDATE dltn_messages SET toNodeId = :newId WHERE toNodeId = :oldId")
    suspend fun repointMessagesToNode(oldId: String, newId: String)

    @Query("UPDATE dltn_messages SET fromNodeId = :newId WHERE fromNodeId = :oldId")
    suspend fun repointMessagesFromNode(oldId: String, newId: String)
}

@Dao
interface GhostDropDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(drop: GhostDropEntity)

    @Query("SELECT * FROM ghost_drops WHERE localId = :localId")
    suspend fun getByLocalId(localId: String): GhostDropEntity?

    @Query("UPDATE ghost_drops SET dropId = :serverDropId, syncStatus = 'SYNCED' WHERE localId = :localId")
    suspend fun markSynced(localId: String, serverDropId: String)

    @Query("UPDATE ghost_drops SET l2TxHash = :l2TxHash WHERE localId = :localId")
    suspend fun setL2TxHash(localId: String, l2TxHash: String)
}
