/*
 * Implements the message DAO over Room's SQLite connection API. Each call runs inside
 * performSuspending, whose flags mark reads as read-only and the insert as a write in a
 * transaction. Rows are written through one INSERT OR IGNORE adapter and read back through
 * __query, which maps columns by name into DLTNMessageEntity. Booleans are stored as 1 or 0 and
 * mapped back on read.
 */
package com.talsano.myapplication

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DLTNMessageDao_Impl(
  private val __db: RoomDatabase,
) : DLTNMessageDao {
  private val __insertAdapterOfDLTNMessageEntity: EntityInsertAdapter<DLTNMessageEntity> =
      object : EntityInsertAdapter<DLTNMessageEntity>() {
    // OR IGNORE matches the IGNORE conflict strategy: a second copy of an id is dropped.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `dltn_messages` (`id`,`fromNodeId`,`toNodeId`,`type`,`content`,`imageHash`,`l0TxHash`,`timestampMs`,`signature`,`delivered`,`read`,`direction`,`outboxPending`,`replyToId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binding slots 1 to 14 follow the column order of the INSERT text, so adding a column means
    // changing both together.
    protected override fun bind(statement: SQLiteStatement, entity: DLTNMessageEntity) {
      // Binds SQL NULL for the optional text columns, since bindText takes only a non-null String.
      fun _nullable(_index: Int, _value: String?) {
        if (_value == null) statement.bindNull(_index) else statement.bindText(_index, _value)
      }
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.fromNodeId)
      statement.bindText(3, entity.toNodeId)
      statement.bindText(4, entity.type)
      statement.bindText(5, entity.content)
      _nullable(6, entity.imageHash)
      _nullable(7, entity.l0TxHash)
      statement.bindLong(8, entity.timestampMs)
      statement.bindText(9, entity.signature)
      statement.bindLong(10, if (entity.delivered) 1L else 0L)
      statement.bindLong(11, if (entity.read) 1L else 0L)
      statement.bindText(12, entity.direction)
      statement.bindLong(13, if (entity.outboxPending) 1L else 0L)
      _nullable(14, entity.replyToId)
    }
  }

  /**
   * With OR IGNORE, an existing id makes this return -1. DLTNMessenger.receiveRawPayload checks
   * for -1 so a message that arrives over both transports is stored and notified only once.
   */
  public override suspend fun insert(message: DLTNMessageEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfDLTNMessageEntity.insertAndReturnId(_connection, message)
  }

  public override suspend fun getById(id: String): DLTNMessageEntity? =
      __query("SELECT * FROM dltn_messages WHERE id = ?", id).firstOrNull()

  /**
   * Oldest pending rows come first, so flushOutbox and pendingFor resend messages in the order
   * they were written.
   */
  public override suspend fun getOutbox(): List<DLTNMessageEntity> =
      __query("SELECT * FROM dltn_messages WHERE outboxPending = 1 ORDER BY timestampMs")

  public override suspend fun getAllContactNodeIds(): List<String> {
    // Picks the other party of each row: an IN row from node A yields A, and an OUT row to node B
    // yields B. DISTINCT then merges repeats, so one peer appears once.
    val _sql: String =
        "SELECT DISTINCT CASE WHEN direction = 'IN' THEN fromNodeId ELSE toNodeId END FROM dltn_messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnreadCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM dltn_messages WHERE direction = 'IN' AND read = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With no row the count falls back to 0.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markDelivered(id: String) {
    // Clearing outboxPending drops the row from getOutbox, so neither the global flush nor the
    // Wi-Fi Direct flusher sends it again.
    val _sql: String = "UPDATE dltn_messages SET delivered = 1, outboxPending = 0 WHERE id = ?"
    return performTextUpdate(__db, _sql, id)
  }

  public override suspend fun markConversationRead(nodeId: String) {
    // Only IN rows change. The id may match either side, so a group's room id, stored as toNodeId,
    // also marks that room read.
    val _sql: String =
        "UPDATE dltn_messages SET read = 1 WHERE direction = 'IN' AND (fromNodeId = ? OR toNodeId = ?)"
    return performTextUpdate(__db, _sql, nodeId, nodeId)
  }

  public override suspend fun repointMessagesToNode(oldId: String, newId: String) {
    val _sql: String = "UPDATE dltn_messages SET toNodeId = ? WHERE toNodeId = ?"
    // The new id is passed first because it fills the SET placeholder, and the old id fills the
    // WHERE placeholder.
    return performTextUpdate(__db, _sql, newId, oldId)
  }

  public override suspend fun repointMessagesFromNode(oldId: String, newId: String) {
    val _sql: String = "UPDATE dltn_messages SET fromNodeId = ? WHERE fromNodeId = ?"
    return performTextUpdate(__db, _sql, newId, oldId)
  }

  /** Runs a read with its text arguments bound in order and maps every row. */
  private suspend fun __query(_sql: String, vararg _args: String): List<DLTNMessageEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite parameter indexes start at 1, so the first argument binds to slot 1.
      _args.forEachIndexed { _i, _arg -> _stmt.bindText(_i + 1, _arg) }
      // Columns are looked up by name, because SELECT * gives no fixed column order; a missing
      // column throws.
      fun _text(_name: String): String = _stmt.getText(getColumnIndexOrThrow(_stmt, _name))
      fun _textOrNull(_name: String): String? =
          getColumnIndexOrThrow(_stmt, _name).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
      fun _long(_name: String): Long = _stmt.getLong(getColumnIndexOrThrow(_stmt, _name))
      val _result: MutableList<DLTNMessageEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(DLTNMessageEntity(_text("id"), _text("fromNodeId"), _text("toNodeId"),
            _text("type"), _text("content"), _textOrNull("imageHash"), _textOrNull("l0TxHash"),
            _long("timestampMs"), _text("signature"), _long("delivered") != 0L,
            _long("read") != 0L, _text("direction"), _long("outboxPending") != 0L,
            _textOrNull("replyToId")))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
