/*
 * Implements AlienSumpDao against the alien_sump table using Room's connection-based API. Writes
 * go through two adapters built once in the constructor, each holding a fixed SQL string and a
 * bind function that copies entity fields into positional parameters. Reads prepare their SQL on
 * each call and map result rows back into AlienSumpEntity. Every method runs through
 * performSuspending, with writes requested as writable transactions and reads as read-only calls
 * without a transaction. Prepared statements are closed in finally or use blocks, so a failing
 * step or mapping does not leak them.
 */
package com.talsano.myapplication.mesh

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AlienSumpDao_Impl(
  __db: RoomDatabase,
) : AlienSumpDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAlienSumpEntity: EntityInsertAdapter<AlienSumpEntity>

  private val __updateAdapterOfAlienSumpEntity: EntityDeleteOrUpdateAdapter<AlienSumpEntity>
  /**
   * The adapters are created once and reused for every insert and update call, since their SQL
   * differs only in the bound values.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfAlienSumpEntity = object : EntityInsertAdapter<AlienSumpEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `alien_sump` (`messageId`,`originId`,`targetId`,`payload`,`hopCount`,`maxHops`,`timestamp`,`signature`,`receivedAtMs`,`forwardedTo`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions must follow the column list order above, or fields are silently
      // written into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: AlienSumpEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.originId)
        statement.bindText(3, entity.targetId)
        statement.bindText(4, entity.payload)
        statement.bindLong(5, entity.hopCount.toLong())
        statement.bindLong(6, entity.maxHops.toLong())
        statement.bindLong(7, entity.timestamp)
        statement.bindText(8, entity.signature)
        statement.bindLong(9, entity.receivedAtMs)
        statement.bindText(10, entity.forwardedTo)
      }
    }
    // Rows are matched on messageId, the primary key; if no row has that id, the statement changes
    // nothing and raises no error.
    this.__updateAdapterOfAlienSumpEntity = object : EntityDeleteOrUpdateAdapter<AlienSumpEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `alien_sump` SET `messageId` = ?,`originId` = ?,`targetId` = ?,`payload` = ?,`hopCount` = ?,`maxHops` = ?,`timestamp` = ?,`signature` = ?,`receivedAtMs` = ?,`forwardedTo` = ? WHERE `messageId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AlienSumpEntity) {
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.originId)
        statement.bindText(3, entity.targetId)
        statement.bindText(4, entity.payload)
        statement.bindLong(5, entity.hopCount.toLong())
        statement.bindLong(6, entity.maxHops.toLong())
        statement.bindLong(7, entity.timestamp)
        statement.bindText(8, entity.signature)
        statement.bindLong(9, entity.receivedAtMs)
        statement.bindText(10, entity.forwardedTo)
        // The eleventh parameter feeds the WHERE clause, so the key is rewritten with the same
        // value it is matched on and cannot be changed by an update.
        statement.bindText(11, entity.messageId)
      }
    }
  }

  /**
   * OR IGNORE skips a packet whose messageId is already stored, so callers can deduplicate by the
   * returned id, which Room gives as -1 when nothing was inserted.
   */
  public override suspend fun insertIfNew(packet: AlienSumpEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfAlienSumpEntity.insertAndReturnId(_connection, packet)
  }

  public override suspend fun update(packet: AlienSumpEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfAlienSumpEntity.handle(_connection, packet)
  }

  /**
   * Only rows with hopCount below maxHops qualify, oldest receipt first; for example, hopCount 2
   * with maxHops 5 is returned, while 5 with 5 is not.
   */
  public override suspend fun getPendingRelays(): List<AlienSumpEntity> {
    val _sql: String = "SELECT * FROM alien_sump WHERE hopCount < maxHops ORDER BY receivedAtMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by column name once, before the loop, so the column order of
        // SELECT * does not matter, and a missing column throws.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfOriginId: Int = getColumnIndexOrThrow(_stmt, "originId")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfHopCount: Int = getColumnIndexOrThrow(_stmt, "hopCount")
        val _columnIndexOfMaxHops: Int = getColumnIndexOrThrow(_stmt, "maxHops")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSignature: Int = getColumnIndexOrThrow(_stmt, "signature")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "receivedAtMs")
        val _columnIndexOfForwardedTo: Int = getColumnIndexOrThrow(_stmt, "forwardedTo")
        val _result: MutableList<AlienSumpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlienSumpEntity
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpOriginId: String
          _tmpOriginId = _stmt.getText(_columnIndexOfOriginId)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpHopCount: Int
          // Integer columns come back as Long and are narrowed to Int to match the entity's Int
          // fields.
          _tmpHopCount = _stmt.getLong(_columnIndexOfHopCount).toInt()
          val _tmpMaxHops: Int
          _tmpMaxHops = _stmt.getLong(_columnIndexOfMaxHops).toInt()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSignature: String
          _tmpSignature = _stmt.getText(_columnIndexOfSignature)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpForwardedTo: String
          _tmpForwardedTo = _stmt.getText(_columnIndexOfForwardedTo)
          _item =
              AlienSumpEntity(_tmpMessageId,_tmpOriginId,_tmpTargetId,_tmpPayload,_tmpHopCount,_tmpMaxHops,_tmpTimestamp,_tmpSignature,_tmpReceivedAtMs,_tmpForwardedTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM alien_sump"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the zero branch only guards against an empty cursor.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict: with cutoffMs 1000, a row received at 999 is deleted and one
   * received at 1000 is kept.
   */
  public override suspend fun deleteExpired(cutoffMs: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM alien_sump WHERE receivedAtMs < ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, cutoffMs)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every entity field maps directly to TEXT or INTEGER.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
