/*
 * Room data access for four tables: the node book of aliases, contacts, messages and ghost drops.
 * Inserts replace an existing row, except message inserts, which ignore duplicates so the first
 * copy is kept. The message queries derive the peer from direction, which is 'IN' for received
 * messages, and can move rows from one peer id to another.
 */
package com.talsano.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface NodeBookDao {
    /**
     * Sorted by alias. aliasOf scans this whole list to find a single id.
     */
    @Query("SELECT * FROM node_book ORDER BY alias")
    suspend fun getAll(): List<NodeBookEntity>

    /**
     * REPLACE overwrites any row with the same primary key, so this both adds and updates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: NodeBookEntity)

    @Query("DELETE FROM node_book WHERE nodeId = :nodeId")
    suspend fun delete(nodeId: String)
}

/** The node book's alias of [nodeId], when it has a non-blank one. */
suspend fun NodeBookDao.aliasOf(nodeId: String): String? = getAll().firstOrNull { it.nodeId == nodeId }?.alias?.takeIf { it.isNotBlank() }

@Dao
interface DLTNContactDao {
    /**
     * Most recently seen contacts come first.
     */
    @Query("SELECT * FROM dltn_contacts ORDER BY lastSeenMs DESC")
    suspend fun getAllContacts(): List<DLTNContactEntity>

    @Query("DELETE FROM dltn_contacts WHERE nodeId = :nodeId")
    suspend fun delete(nodeId: String)

    @Query("SELECT * FROM dltn_contacts WHERE nodeId = :nodeId")
    suspend fun getContact(nodeId: String): DLTNContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: DLTNContactEntity)
}

@Dao
interface DLTNMessageDao {
    /** Every peer that a message was exchanged with. */
    @Query("SELECT DISTINCT CASE WHEN direction = 'IN' THEN fromNodeId ELSE toNodeId END FROM dltn_messages")
    suspend fun getAllContactNodeIds(): List<String>

    /**
     * Each repoint query rewrites only one side. Both are needed to move both directions of a
     * conversation from oldId to newId.
     */
    @Query("UPDATE dltn_messages SET toNodeId = :newId WHERE toNodeId = :oldId")
    suspend fun repointMessagesToNode(oldId: String, newId: String)

    @Query("UPDATE dltn_messages SET fromNodeId = :newId WHERE fromNodeId = :oldId")
    suspend fun repointMessagesFromNode(oldId: String, newId: String)

    /** A message already stored (the same envelope over two paths) is kept; returns -1 then. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: DLTNMessageEntity): Long

    @Query("SELECT * FROM dltn_messages WHERE id = :id")
    suspend fun getById(id: String): DLTNMessageEntity?

    @Query("SELECT * FROM dltn_messages WHERE outboxPending = 1 ORDER BY timestampMs")
    suspend fun getOutbox(): List<DLTNMessageEntity>

    /**
     * Also clears outboxPending, so the message drops out of getOutbox's result.
     */
    @Query("UPDATE dltn_messages SET delivered = 1, outboxPending = 0 WHERE id = :id")
    suspend fun markDelivered(id: String)

    /**
     * Only received messages are marked, and the peer may match on either id column.
     */
    @Query("UPDATE dltn_messages SET read = 1 WHERE direction = 'IN' AND (fromNodeId = :nodeId OR toNodeId = :nodeId)")
    suspend fun markConversationRead(nodeId: String)

    /**
     * Counts unread received messages across all conversations.
     */
    @Query("SELECT COUNT(*) FROM dltn_messages WHERE direction = 'IN' AND read = 0")
    suspend fun getUnreadCount(): Int
}

@Dao
interface GhostDropDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(drop: GhostDropEntity)

    @Query("SELECT * FROM ghost_drops WHERE localId = :localId")
    suspend fun getByLocalId(localId: String): GhostDropEntity?

    /** The drops in sync state [state], e.g. "PENDING" (not yet on the aggregator). */
    @Query("SELECT * FROM ghost_drops WHERE syncStatus = :state")
    suspend fun getByState(state: String): List<GhostDropEntity>

    /**
     * Stores the server's drop id and sets the status to SYNCED, so the row no longer comes back
     * from getByState("PENDING").
     */
    @Query("UPDATE ghost_drops SET dropId = :serverDropId, syncStatus = 'SYNCED' WHERE localId = :localId")
    suspend fun markSynced(localId: String, serverDropId: String)

    @Query("UPDATE ghost_drops SET l2TxHash = :l2TxHash WHERE localId = :localId")
    suspend fun setL2TxHash(localId: String, l2TxHash: String)
}
