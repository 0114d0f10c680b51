/*
 * Implements CallLogDao by running each query on a connection obtained through performSuspending.
 * Inserts go through a prebuilt insert adapter that binds entity fields by position. Reads map
 * result rows back into CallLogEntity by column name. Booleans travel as 1 or 0 in integer
 * columns, and statements prepared here are closed in a finally block.
 */
package com.talsano.myapplication

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@OptIn(ExperimentalMultiplatform::class)
public class CallLogDao_Impl(
  private val __db: RoomDatabase,
) : CallLogDao {
  /**
   * Built once in init and reused for every insert: the SQL is fixed, so only the binding changes
   * per call.
   */
  private val __insertAdapterOfCallLogEntity: EntityInsertAdapter<CallLogEntity>
  init {
    this.__insertAdapterOfCallLogEntity = object : EntityInsertAdapter<CallLogEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `call_log` (`id`,`peerNodeId`,`peerAlias`,`direction`,`startMs`,`durationMs`,`hadVideo`,`wasDropped`) VALUES (?,?,?,?,?,?,?,?)"

      // Indexes 1 to 8 must follow the column order in createQuery. hadVideo true binds 1, false
      // binds 0.
      protected override fun bind(statement: SQLiteStatement, entity: CallLogEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.peerNodeId)
        statement.bindText(3, entity.peerAlias)
        statement.bindText(4, entity.direction)
        statement.bindLong(5, entity.startMs)
        statement.bindLong(6, entity.durationMs)
        val _tmp: Int = if (entity.hadVideo) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.wasDropped) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
      }
    }
  }

  /**
   * The flags mean not read-only and in a transaction, so the insert runs as a write inside a
   * transaction. A duplicate id replaces the old row.
   */
  public override suspend fun insert(entry: CallLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallLogEntity.insert(_connection, entry)
  }

  public override suspend fun getRecent(): List<CallLogEntity> {
    val _sql: String = "SELECT * FROM call_log ORDER BY startMs DESC LIMIT 50"
    // Runs read-only and without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved once before the loop. A missing column throws instead of
        // reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPeerNodeId: Int = getColumnIndexOrThrow(_stmt, "peerNodeId")
        val _columnIndexOfPeerAlias: Int = getColumnIndexOrThrow(_stmt, "peerAlias")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfHadVideo: Int = getColumnIndexOrThrow(_stmt, "hadVideo")
        val _columnIndexOfWasDropped: Int = getColumnIndexOrThrow(_stmt, "wasDropped")
        val _result: MutableList<CallLogEntity> = mutableListOf()
        // step() returns false past the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: CallLogEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPeerNodeId: String
          _tmpPeerNodeId = _stmt.getText(_columnIndexOfPeerNodeId)
          val _tmpPeerAlias: String
          _tmpPeerAlias = _stmt.getText(_columnIndexOfPeerAlias)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpHadVideo: Boolean
          val _tmp: Int
          // Any nonzero stored value maps to true, e.g. 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfHadVideo).toInt()
          _tmpHadVideo = _tmp != 0
          val _tmpWasDropped: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWasDropped).toInt()
          _tmpWasDropped = _tmp_1 != 0
          _item = CallLogEntity(_tmpId,_tmpPeerNodeId,_tmpPeerAlias,_tmpDirection,_tmpStartMs,_tmpDurationMs,_tmpHadVideo,_tmpWasDropped)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun trimOld() {
    val _sql: String = "DELETE FROM call_log WHERE id NOT IN (SELECT id FROM call_log ORDER BY startMs DESC LIMIT 100)"
    // One step executes the DELETE. Rows outside the 100 newest by startMs are removed, and
    // nothing is deleted when 100 or fewer rows exist.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
