package com.talsano.myapplication

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.talsano.myapplication.mesh.AlienSumpDao
import com.talsano.myapplication.mesh.AlienSumpDao_Impl
import kotlin.reflect.KClass

/**
 * Room database implementation for the eight entity tables. It builds the schema, validates an
 * existing file against the expected shape, and hands out one DAO instance per type.
 */
@Suppress("CLASS_NAME_INCORRECT")
public class ExergyDatabase_Impl : ExergyDatabase() {
  /**
   * Each DAO is built on first use and then reused for the life of this database object. Kotlin's
   * default lazy is synchronized, so concurrent first calls still yield one instance.
   */
  private val _jobStateDao: Lazy<JobStateDao> = lazy {
    JobStateDao_Impl(this)
  }

  private val _passiveSensorDao: Lazy<PassiveSensorDao> = lazy {
    PassiveSensorDao_Impl(this)
  }

  private val _dLTNMessageDao: Lazy<DLTNMessageDao> = lazy {
    DLTNMessageDao_Impl(this)
  }

  private val _dLTNContactDao: Lazy<DLTNContactDao> = lazy {
    DLTNContactDao_Impl(this)
  }

  private val _nodeBookDao: Lazy<NodeBookDao> = lazy {
    NodeBookDao_Impl(this)
  }

  private val _ghostDropDao: Lazy<GhostDropDao> = lazy {
    GhostDropDao_Impl(this)
  }

  private val _callLogDao: Lazy<CallLogDao> = lazy {
    CallLogDao_Impl(this)
  }

  private val _alienSumpDao: Lazy<AlienSumpDao> = lazy {
    AlienSumpDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 12 and the two hash strings describe this exact schema. Any change to the table SQL
    // or the expected columns below needs a matching version and hash. Otherwise the stored
    // identity and the validated schema drift apart.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(12,
        "26994283852f2490f2713ea5e6e938bc", "1d073502adee1e5971691dfc0b93d51c") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every table uses IF NOT EXISTS, so running this on a connection where some tables
        // already exist does not throw. Existing tables keep their current shape, and only
        // validation catches a difference.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `job_state_table` (`jobIdHex` TEXT NOT NULL, `jobType` TEXT NOT NULL, `rewardMicroUsdc` INTEGER NOT NULL, `status` TEXT NOT NULL, `payloadPath` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`jobIdHex`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `passive_sensor_sump` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vector` TEXT NOT NULL, `rawPayload` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `capturedAt` INTEGER NOT NULL, `transmitted` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dltn_messages` (`id` TEXT NOT NULL, `fromNodeId` TEXT NOT NULL, `toNodeId` TEXT NOT NULL, `type` TEXT NOT NULL, `content` TEXT NOT NULL, `imageHash` TEXT, `l0TxHash` TEXT, `timestampMs` INTEGER NOT NULL, `signature` TEXT NOT NULL, `delivered` INTEGER NOT NULL, `read` INTEGER NOT NULL, `direction` TEXT NOT NULL, `outboxPending` INTEGER NOT NULL, `replyToId` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dltn_contacts` (`nodeId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `walletAddress` TEXT, `lastSeenMs` INTEGER NOT NULL, `discoveryType` TEXT NOT NULL, `rssiLast` INTEGER NOT NULL, `publicKeyB64` TEXT, `trusted` INTEGER NOT NULL, PRIMARY KEY(`nodeId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `node_book` (`nodeId` TEXT NOT NULL, `alias` TEXT NOT NULL, `lastSeen` INTEGER NOT NULL, PRIMARY KEY(`nodeId`))")
        // Column names are backtick-quoted throughout, so names like `groups` and `read` are not
        // parsed as SQL keywords.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ghost_drops` (`localId` TEXT NOT NULL, `dropId` TEXT NOT NULL, `message` TEXT NOT NULL, `type` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `radiusM` INTEGER NOT NULL, `ttlSecs` INTEGER NOT NULL, `groups` TEXT NOT NULL, `category` TEXT NOT NULL, `subCategory` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `nonceHex` TEXT NOT NULL, `signature` TEXT NOT NULL, `minerId` TEXT NOT NULL, `accountId` TEXT NOT NULL, `attachmentJson` TEXT NOT NULL, `extraJson` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `syncAttempts` INTEGER NOT NULL, `l2TxHash` TEXT, `createdMs` INTEGER NOT NULL, PRIMARY KEY(`localId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_log` (`id` TEXT NOT NULL, `peerNodeId` TEXT NOT NULL, `peerAlias` TEXT NOT NULL, `direction` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `hadVideo` INTEGER NOT NULL, `wasDropped` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `alien_sump` (`messageId` TEXT NOT NULL, `originId` TEXT NOT NULL, `targetId` TEXT NOT NULL, `payload` TEXT NOT NULL, `hopCount` INTEGER NOT NULL, `maxHops` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `signature` TEXT NOT NULL, `receivedAtMs` INTEGER NOT NULL, `forwardedTo` TEXT NOT NULL, PRIMARY KEY(`messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Writes the same identity hash passed to the delegate above into a single fixed-id row.
        // INSERT OR REPLACE keeps exactly one row however often this runs. If the two strings
        // differ, every later open sees a mismatch.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '26994283852f2490f2713ea5e6e938bc')")
      }

      // Drops only the entity tables; room_master_table is left in place. The list must cover
      // every table created above, or a rebuild keeps a stale table whose shape createAllTables'
      // IF NOT EXISTS would not correct.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `job_state_table`")
        connection.execSQL("DROP TABLE IF EXISTS `passive_sensor_sump`")
        connection.execSQL("DROP TABLE IF EXISTS `dltn_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `dltn_contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `node_book`")
        connection.execSQL("DROP TABLE IF EXISTS `ghost_drops`")
        connection.execSQL("DROP TABLE IF EXISTS `call_log`")
        connection.execSQL("DROP TABLE IF EXISTS `alien_sump`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Must run on every open so the invalidation tracker is ready before any observed query.
        // Without it, observers of these tables get no change notifications.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration step so sync triggers do not fire against tables while they
        // are being altered. With no FTS tables in this schema, there are no such triggers to
        // remove.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each table in a fixed order and returns at the first mismatch. A failing result
      // stops the database from opening, and its message names only that first table. Each
      // expected map must stay in step with the DDL in createAllTables. A column present in one
      // and missing from the other fails validation even on a fresh install.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsJobStateTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, declared type, notNull, primary-key position and default
        // value. Position 1 marks the first (here the only) key column, and 0 means the column is
        // outside the key. Every default is null because no DDL column has a DEFAULT clause.
        _columnsJobStateTable.put("jobIdHex", TableInfo.Column("jobIdHex", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJobStateTable.put("jobType", TableInfo.Column("jobType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJobStateTable.put("rewardMicroUsdc", TableInfo.Column("rewardMicroUsdc",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJobStateTable.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here because the DDL omits NOT NULL for payloadPath. Making the column
        // required means changing both places.
        _columnsJobStateTable.put("payloadPath", TableInfo.Column("payloadPath", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJobStateTable.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJobStateTable.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets: the table is expected to carry no foreign keys and no indices. An index or
        // foreign key added through raw SQL would then differ from what read() finds.
        val _foreignKeysJobStateTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJobStateTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJobStateTable: TableInfo = TableInfo("job_state_table", _columnsJobStateTable,
            _foreignKeysJobStateTable, _indicesJobStateTable)
        // Reads the live table's columns, keys and indices from the connection for comparison
        // against the expected shape.
        val _existingJobStateTable: TableInfo = read(connection, "job_state_table")
        if (!_infoJobStateTable.equals(_existingJobStateTable)) {
          // The message carries the table name, the entity class and both the expected and found
          // shapes, so a mismatch can be located without attaching a debugger.
          return RoomOpenDelegate.ValidationResult(false,
              "job_state_table(com.talsano.myapplication.JobStateEntity).\n Expected:\n" +
              _infoJobStateTable + "\n Found:\n" + _existingJobStateTable)
        }
        val _columnsPassiveSensorSump: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // `id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL` reads back as type INTEGER, notNull
        // true, key position 1. AUTOINCREMENT itself is not part of this comparison.
        _columnsPassiveSensorSump.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPassiveSensorSump.put("vector", TableInfo.Column("vector", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPassiveSensorSump.put("rawPayload", TableInfo.Column("rawPayload", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPassiveSensorSump.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPassiveSensorSump.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPassiveSensorSump.put("transmitted", TableInfo.Column("transmitted", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPassiveSensorSump: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPassiveSensorSump: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPassiveSensorSump: TableInfo = TableInfo("passive_sensor_sump",
            _columnsPassiveSensorSump, _foreignKeysPassiveSensorSump, _indicesPassiveSensorSump)
        val _existingPassiveSensorSump: TableInfo = read(connection, "passive_sensor_sump")
        if (!_infoPassiveSensorSump.equals(_existingPassiveSensorSump)) {
          return RoomOpenDelegate.ValidationResult(false,
              "passive_sensor_sump(com.talsano.myapplication.PassiveSensorEntity).\n Expected:\n" +
              _infoPassiveSensorSump + "\n Found:\n" + _existingPassiveSensorSump)
        }
        val _columnsDltnMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDltnMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("fromNodeId", TableInfo.Column("fromNodeId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("toNodeId", TableInfo.Column("toNodeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("imageHash", TableInfo.Column("imageHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("l0TxHash", TableInfo.Column("l0TxHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("signature", TableInfo.Column("signature", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("delivered", TableInfo.Column("delivered", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("read", TableInfo.Column("read", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("outboxPending", TableInfo.Column("outboxPending", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDltnMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDltnMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDltnMessages: TableInfo = TableInfo("dltn_messages", _columnsDltnMessages,
            _foreignKeysDltnMessages, _indicesDltnMessages)
        val _existingDltnMessages: TableInfo = read(connection, "dltn_messages")
        if (!_infoDltnMessages.equals(_existingDltnMessages)) {
          return RoomOpenDelegate.ValidationResult(false,
              "dltn_messages(com.talsano.myapplication.DLTNMessageEntity).\n Expected:\n" +
              _infoDltnMessages + "\n Found:\n" + _existingDltnMessages)
        }
        val _columnsDltnContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDltnContacts.put("nodeId", TableInfo.Column("nodeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnContacts.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnContacts.put("walletAddress", TableInfo.Column("walletAddress", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnContacts.put("lastSeenMs", TableInfo.Column("lastSeenMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnContacts.put("discoveryType", TableInfo.Column("discoveryType", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnContacts.put("rssiLast", TableInfo.Column("rssiLast", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnContacts.put("publicKeyB64", TableInfo.Column("publicKeyB64", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDltnContacts.put("trusted", TableInfo.Column("trusted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDltnContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDltnContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDltnContacts: TableInfo = TableInfo("dltn_contacts", _columnsDltnContacts,
            _foreignKeysDltnContacts, _indicesDltnContacts)
        val _existingDltnContacts: TableInfo = read(connection, "dltn_contacts")
        if (!_infoDltnContacts.equals(_existingDltnContacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              "dltn_contacts(com.talsano.myapplication.DLTNContactEntity).\n Expected:\n" +
              _infoDltnContacts + "\n Found:\n" + _existingDltnContacts)
        }
        val _columnsNodeBook: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNodeBook.put("nodeId", TableInfo.Column("nodeId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNodeBook.put("alias", TableInfo.Column("alias", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsNodeBook.put("lastSeen", TableInfo.Column("lastSeen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNodeBook: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNodeBook: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNodeBook: TableInfo = TableInfo("node_book", _columnsNodeBook, _foreignKeysNodeBook,
            _indicesNodeBook)
        val _existingNodeBook: TableInfo = read(connection, "node_book")
        if (!_infoNodeBook.equals(_existingNodeBook)) {
          return RoomOpenDelegate.ValidationResult(false,
              "node_book(com.talsano.myapplication.NodeBookEntity).\n Expected:\n" +
              _infoNodeBook + "\n Found:\n" + _existingNodeBook)
        }
        val _columnsGhostDrops: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGhostDrops.put("localId", TableInfo.Column("localId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("dropId", TableInfo.Column("dropId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("message", TableInfo.Column("message", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("lat", TableInfo.Column("lat", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("lon", TableInfo.Column("lon", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("radiusM", TableInfo.Column("radiusM", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("ttlSecs", TableInfo.Column("ttlSecs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("groups", TableInfo.Column("groups", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("subCategory", TableInfo.Column("subCategory", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("nonceHex", TableInfo.Column("nonceHex", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("signature", TableInfo.Column("signature", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("minerId", TableInfo.Column("minerId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("accountId", TableInfo.Column("accountId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("attachmentJson", TableInfo.Column("attachmentJson", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("extraJson", TableInfo.Column("extraJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("syncAttempts", TableInfo.Column("syncAttempts", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("l2TxHash", TableInfo.Column("l2TxHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGhostDrops.put("createdMs", TableInfo.Column("createdMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGhostDrops: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGhostDrops: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGhostDrops: TableInfo = TableInfo("ghost_drops", _columnsGhostDrops,
            _foreignKeysGhostDrops, _indicesGhostDrops)
        val _existingGhostDrops: TableInfo = read(connection, "ghost_drops")
        if (!_infoGhostDrops.equals(_existingGhostDrops)) {
          return RoomOpenDelegate.ValidationResult(false,
              "ghost_drops(com.talsano.myapplication.GhostDropEntity).\n Expected:\n" +
              _infoGhostDrops + "\n Found:\n" + _existingGhostDrops)
        }
        val _columnsCallLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallLog.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("peerNodeId", TableInfo.Column("peerNodeId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("peerAlias", TableInfo.Column("peerAlias", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("hadVideo", TableInfo.Column("hadVideo", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCallLog.put("wasDropped", TableInfo.Column("wasDropped", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCallLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCallLog: TableInfo = TableInfo("call_log", _columnsCallLog, _foreignKeysCallLog,
            _indicesCallLog)
        val _existingCallLog: TableInfo = read(connection, "call_log")
        if (!_infoCallLog.equals(_existingCallLog)) {
          return RoomOpenDelegate.ValidationResult(false,
              "call_log(com.talsano.myapplication.CallLogEntity).\n Expected:\n" +
              _infoCallLog + "\n Found:\n" + _existingCallLog)
        }
        val _columnsAlienSump: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAlienSump.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("originId", TableInfo.Column("originId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("targetId", TableInfo.Column("targetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("hopCount", TableInfo.Column("hopCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("maxHops", TableInfo.Column("maxHops", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("signature", TableInfo.Column("signature", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("receivedAtMs", TableInfo.Column("receivedAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlienSump.put("forwardedTo", TableInfo.Column("forwardedTo", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlienSump: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlienSump: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlienSump: TableInfo = TableInfo("alien_sump", _columnsAlienSump,
            _foreignKeysAlienSump, _indicesAlienSump)
        val _existingAlienSump: TableInfo = read(connection, "alien_sump")
        if (!_infoAlienSump.equals(_existingAlienSump)) {
          return RoomOpenDelegate.ValidationResult(false,
              "alien_sump(com.talsano.myapplication.mesh.AlienSumpEntity).\n Expected:\n" +
              _infoAlienSump + "\n Found:\n" + _existingAlienSump)
        }
        // Reached only when all eight tables matched their expected shapes.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Empty shadow-table and view maps match the schema, which has no FTS tables or views. The
   * listed names must match the created tables exactly. Writes to a table left out of this list
   * never notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "job_state_table",
        "passive_sensor_sump", "dltn_messages", "dltn_contacts", "node_book", "ghost_drops",
        "call_log", "alien_sump")
  }

  /**
   * The false flag says no table has foreign keys, matching the empty foreign-key sets in
   * validation. Clearing order therefore does not matter. The table list must mirror dropAllTables
   * and the tracker list.
   */
  public override fun clearAllTables() {
    super.performClear(false, "job_state_table", "passive_sensor_sump", "dltn_messages",
        "dltn_contacts", "node_book", "ghost_drops", "call_log", "alien_sump")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs. Every DAO is
   * listed, even those whose list may be empty, so adding a DAO means adding an entry here too.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(JobStateDao::class, JobStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PassiveSensorDao::class, PassiveSensorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DLTNMessageDao::class, DLTNMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DLTNContactDao::class, DLTNContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NodeBookDao::class, NodeBookDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GhostDropDao::class, GhostDropDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallLogDao::class, CallLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AlienSumpDao::class, AlienSumpDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Always returns an empty list, so no automatic migration exists between schema versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached instance; repeated calls never create a second DAO.
   */
  public override fun jobStateDao(): JobStateDao = _jobStateDao.value

  public override fun passiveSensorDao(): PassiveSensorDao = _passiveSensorDao.value

  public override fun dltnMessageDao(): DLTNMessageDao = _dLTNMessageDao.value

  public override fun dltnContactDao(): DLTNContactDao = _dLTNContactDao.value

  public override fun nodeBookDao(): NodeBookDao = _nodeBookDao.value

  public override fun ghostDropDao(): GhostDropDao = _ghostDropDao.value

  public override fun callLogDao(): CallLogDao = _callLogDao.value

  public override fun alienSumpDao(): AlienSumpDao = _alienSumpDao.value
}
