package com.talsano.myapplication

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class NodeBookDao_Impl(
  private val __db: RoomDatabase,
) : NodeBookDao {
  private val __insertAdapterOfNodeBookEntity: EntityInsertAdapter<NodeBookEntity> =
      object : EntityInsertAdapter<NodeBookEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `node_book` (`nodeId`,`alias`,`lastSeen`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: NodeBookEntity) {
      statement.bindText(1, entity.nodeId)
      statement.bindText(2, entity.alias)
      statement.bindLong(3, entity.lastSeen)
    }
  }

  public override suspend fun upsert(entry: NodeBookEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfNodeBookEntity.insert(_connection, entry)
  }

  public override suspend fun getAll(): List<NodeBookEntity> {
    val _sql: String = "SELECT * FROM node_book ORDER BY alias"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfNodeId: Int = getColumnIndexOrThrow(_stmt, "nodeId")
        val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
        val _columnIndexOfLastSeen: Int = getColumnIndexOrThrow(_stmt, "lastSeen")
        val _result: MutableList<NodeBookEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(NodeBookEntity(_stmt.getText(_columnIndexOfNodeId),
              _stmt.getText(_columnIndexOfAlias), _stmt.getLong(_columnIndexOfLastSeen)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(nodeId: String) {
    val _sql: String = "DELETE FROM node_book WHERE nodeId = ?"
    return performTextUpdate(__db, _sql, nodeId)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
