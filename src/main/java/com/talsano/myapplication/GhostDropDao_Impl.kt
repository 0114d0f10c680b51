/*
 * Implements GhostDropDao over the ghost_drops table with Room's statement API. An insert adapter
 * binds each GhostDropEntity field to its column, and a shared private query helper reads rows
 * back into entities for the two lookups. Two update methods each change columns of the row found
 * by localId. Property names and column names differ (dropId is stored in localId, serverDropId in
 * dropId, state in syncStatus, nextRetryAtMs in createdMs), so insert and read must keep the same
 * pairing.
 */
package com.talsano.myapplication

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GhostDropDao_Impl(
  private val __db: RoomDatabase,
) : GhostDropDao {
  private val __insertAdapterOfGhostDropEntity: EntityInsertAdapter<GhostDropEntity> =
      object : EntityInsertAdapter<GhostDropEntity>() {
    // INSERT OR REPLACE means an entity whose localId already exists overwrites that whole row
    // instead of failing. The column order here fixes the placeholder indexes used in bind.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `ghost_drops` (`localId`,`dropId`,`message`,`type`,`lat`,`lon`,`radiusM`,`ttlSecs`,`groups`,`category`,`subCategory`,`timestamp`,`nonceHex`,`signature`,`minerId`,`accountId`,`attachmentJson`,`extraJson`,`syncStatus`,`syncAttempts`,`l2TxHash`,`createdMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GhostDropEntity) {
      // Index 1 is localId, so the entity's dropId property (the local id) goes here, and
      // serverDropId goes to the dropId column at index 2.
      statement.bindText(1, entity.dropId)
      statement.bindText(2, entity.serverDropId)
      statement.bindText(3, entity.message)
      statement.bindText(4, entity.type)
      statement.bindDouble(5, entity.lat)
      statement.bindDouble(6, entity.lon)
      statement.bindLong(7, entity.radiusM.toLong())
      statement.bindLong(8, entity.ttlSecs.toLong())
      statement.bindText(9, entity.audienceGroups)
      statement.bindText(10, entity.category)
      statement.bindText(11, entity.subCategory)
      statement.bindLong(12, entity.timestampMs)
      statement.bindText(13, entity.nonceHex)
      statement.bindText(14, entity.signatureB64)
      statement.bindText(15, entity.minerId)
      statement.bindText(16, entity.accountId)
      statement.bindText(17, entity.attachmentJson)
      statement.bindText(18, entity.formDataJson)
      statement.bindText(19, entity.state)
      statement.bindLong(20, entity.syncAttempts.toLong())
      // l2TxHash is the only nullable field, so it alone may need bindNull.
      val _tmpL2TxHash: String? = entity.l2TxHash
      if (_tmpL2TxHash == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpL2TxHash)
      }
      // The createdMs column stores nextRetryAtMs, following the entity's column mapping.
      statement.bindLong(22, entity.nextRetryAtMs)
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction.
   */
  public override suspend fun insert(drop: GhostDropEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfGhostDropEntity.insert(_connection, drop)
  }

  /**
   * localId is the primary key, so at most one row matches; firstOrNull gives null when none does.
   */
  public override suspend fun getByLocalId(localId: String): GhostDropEntity? =
      query("SELECT * FROM ghost_drops WHERE localId = ?", localId).firstOrNull()

  /**
   * Matches the state string exactly. For example, PENDING returns the rows DropSyncWorker
   * retries, and SYNCED rows are left out.
   */
  public override suspend fun getByState(state: String): List<GhostDropEntity> =
      query("SELECT * FROM ghost_drops WHERE syncStatus = ?", state)

  /**
   * Both lookups share this helper, and each binds exactly one text argument at index 1; it runs
   * read-only without a transaction.
   */
  private suspend fun query(_sql: String, arg: String): List<GhostDropEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, arg)
      // Columns are found by name, so the order of SELECT * does not matter; getColumnIndexOrThrow
      // throws if a column is missing.
      fun _text(_name: String): String = _stmt.getText(getColumnIndexOrThrow(_stmt, _name))
      fun _long(_name: String): Long = _stmt.getLong(getColumnIndexOrThrow(_stmt, _name))
      // This index is resolved once because the column is checked with isNull before it is read.
      val _columnIndexOfL2TxHash: Int = getColumnIndexOrThrow(_stmt, "l2TxHash")
      buildList {
        // Arguments follow the entity constructor order: the localId column becomes dropId and
        // createdMs becomes nextRetryAtMs. radiusM, ttlSecs and syncAttempts are read as Long and
        // narrowed to Int.
        while (_stmt.step()) add(GhostDropEntity(_text("localId"), _text("dropId"), _text("message"), _text("type"),
            _stmt.getDouble(getColumnIndexOrThrow(_stmt, "lat")),
            _stmt.getDouble(getColumnIndexOrThrow(_stmt, "lon")),
            _long("radiusM").toInt(), _long("ttlSecs").toInt(), _text("groups"),
            _text("category"), _text("subCategory"), _long("timestamp"), _text("nonceHex"),
            _text("signature"), _text("minerId"), _text("accountId"), _text("attachmentJson"),
            _text("extraJson"), _text("syncStatus"), _long("syncAttempts").toInt(),
            if (_stmt.isNull(_columnIndexOfL2TxHash)) null else _stmt.getText(_columnIndexOfL2TxHash),
            _long("createdMs")))
      }
    } finally {
      // The statement is closed even when reading a row throws.
      _stmt.close()
    }
  }

  public override suspend fun markSynced(localId: String, serverDropId: String) {
    // Stores the aggregator's id in the dropId column and moves the row to SYNCED, so
    // getByState("PENDING") no longer returns it. An unknown localId matches no row.
    val _sql: String = "UPDATE ghost_drops SET dropId = ?, syncStatus = 'SYNCED' WHERE localId = ?"
    return performTextUpdate(__db, _sql, serverDropId, localId)
  }

  public override suspend fun setL2TxHash(localId: String, l2TxHash: String) {
    // Only the hash changes; the sync state stays as it was.
    val _sql: String = "UPDATE ghost_drops SET l2TxHash = ? WHERE localId = ?"
    return performTextUpdate(__db, _sql, l2TxHash, localId)
  }

  public companion object {
    /**
     * Every column is plain text, a number or null, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
