package com.talsano.myapplication

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DLTNMessageDao_Impl(
  private val __db: RoomDatabase,
) : DLTNMessageDao {
  public override suspend fun getAllContactNodeIds(): List<String> {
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

  public override suspend fun repointMessagesToNode(oldId: String, newId: String) {
    val _sql: String = "UPDATE dltn_messages SET toNodeId = ? WHERE toNodeId = ?"
    return performTextUpdate(__db, _sql, newId, oldId)
  }

  public override suspend fun repointMessagesFromNode(oldId: String, newId: String) {
    val _sql: String = "UPDATE dltn_messages SET fromNodeId = ? WHERE fromNodeId = ?"
    return performTextUpdate(__db, _sql, newId, oldId)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
