package com.talsano.myapplication

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DLTNContactDao_Impl(
  private val __db: RoomDatabase,
) : DLTNContactDao {
  public override suspend fun getAllContacts(): List<DLTNContactEntity> {
    val _sql: String = "SELECT * FROM dltn_contacts ORDER BY lastSeenMs DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
  }

  public override suspend fun delete(nodeId: String) {
    val _sql: String = "DELETE FROM dltn_contacts WHERE nodeId = ?"
    return performTextUpdate(__db, _sql, nodeId)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
