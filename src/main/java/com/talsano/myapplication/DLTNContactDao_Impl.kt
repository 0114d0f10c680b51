/*
 * Stores and reads contacts in the dltn_contacts table through Room. Writes go through one insert
 * adapter that binds all eight columns of an entity. Both reads share one helper, which prepares
 * the statement, binds its text arguments in order and maps each row back into an entity by column
 * name. Upserts run writable inside a transaction, and reads run read-only without one.
 */
package com.talsano.myapplication

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DLTNContactDao_Impl(
  private val __db: RoomDatabase,
) : DLTNContactDao {
  /**
   * INSERT OR REPLACE replaces any row that conflicts on a unique key instead of failing, so one
   * upsert covers both new and known contacts.
   */
  private val __insertAdapterOfDLTNContactEntity: EntityInsertAdapter<DLTNContactEntity> =
      object : EntityInsertAdapter<DLTNContactEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `dltn_contacts` (`nodeId`,`displayName`,`walletAddress`,`lastSeenMs`,`discoveryType`,`rssiLast`,`publicKeyB64`,`trusted`) VALUES (?,?,?,?,?,?,?,?)"

    // Bind positions 1 to 8 must follow the column order in createQuery. The nullable
    // walletAddress and publicKeyB64 are bound as NULL when absent, and trusted is stored as 1 or
    // 0.
    protected override fun bind(statement: SQLiteStatement, entity: DLTNContactEntity) {
      statement.bindText(1, entity.nodeId)
      statement.bindText(2, entity.displayName)
      val _tmpWalletAddress: String? = entity.walletAddress
      if (_tmpWalletAddress == null) statement.bindNull(3) else statement.bindText(3, _tmpWalletAddress)
      statement.bindLong(4, entity.lastSeenMs)
      statement.bindText(5, entity.discoveryType)
      statement.bindLong(6, entity.rssiLast.toLong())
      val _tmpPublicKeyB64: String? = entity.publicKeyB64
      if (_tmpPublicKeyB64 == null) statement.bindNull(7) else statement.bindText(7, _tmpPublicKeyB64)
      statement.bindLong(8, if (entity.trusted) 1L else 0L)
    }
  }

  public override suspend fun upsert(contact: DLTNContactEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfDLTNContactEntity.insert(_connection, contact)
  }

  /**
   * Newest first: the contact with the highest lastSeenMs comes first.
   */
  public override suspend fun getAllContacts(): List<DLTNContactEntity> =
      __query("SELECT * FROM dltn_contacts ORDER BY lastSeenMs DESC")

  /**
   * Only the first mapped row is kept, and the result is null when no row matches.
   */
  public override suspend fun getContact(nodeId: String): DLTNContactEntity? =
      __query("SELECT * FROM dltn_contacts WHERE nodeId = ?", nodeId).firstOrNull()

  /** Runs a read with its text arguments bound in order and maps every row. */
  private suspend fun __query(_sql: String, vararg _args: String): List<DLTNContactEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // The finally block closes the statement even when binding, stepping or mapping throws.
    try {
      // SQLite placeholders are 1-based, so argument i binds to position i+1; for example,
      // getContact's nodeId goes to position 1.
      _args.forEachIndexed { _i, _arg -> _stmt.bindText(_i + 1, _arg) }
      // Looking up each column by name fails at once if the result set lacks that column.
      val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "nodeId")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfWalletAddress: Int = getColumnIndexOrThrow(_stmt, "walletAddress")
      val _columnIndexOfLastSeenMs: Int = getColumnIndexOrThrow(_stmt, "lastSeenMs")
      val _columnIndexOfDiscoveryType: Int = getColumnIndexOrThrow(_stmt, "discoveryType")
      val _columnIndexOfRssiLast: Int = getColumnIndexOrThrow(_stmt, "rssiLast")
      val _columnIndexOfPublicKeyB64: Int = getColumnIndexOrThrow(_stmt, "publicKeyB64")
      val _columnIndexOfTrusted: Int = getColumnIndexOrThrow(_stmt, "trusted")
      val _result: MutableList<DLTNContactEntity> = mutableListOf()
      while (_stmt.step()) {
        // Reading mirrors the bind. rssiLast is narrowed back to Int, and any nonzero trusted
        // value reads as true.
        _result.add(DLTNContactEntity(
            _stmt.getText(_columnIndexOfNodeId),
            _stmt.getText(_columnIndexOfDisplayName),
            if (_stmt.isNull(_columnIndexOfWalletAddress)) null else _stmt.getText(_columnIndexOfWalletAddress),
            _stmt.getLong(_columnIndexOfLastSeenMs),
            _stmt.getText(_columnIndexOfDiscoveryType),
            _stmt.getLong(_columnIndexOfRssiLast).toInt(),
            if (_stmt.isNull(_columnIndexOfPublicKeyB64)) null else _stmt.getText(_columnIndexOfPublicKeyB64),
            _stmt.getLong(_columnIndexOfTrusted).toInt() != 0))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(nodeId: String) {
    val _sql: String = "DELETE FROM dltn_contacts WHERE nodeId = ?"
    return performTextUpdate(__db, _sql, nodeId)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
