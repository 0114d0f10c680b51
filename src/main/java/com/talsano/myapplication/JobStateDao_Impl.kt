/*
 * Stores and loads job records in the SQLite table job_state_table through Room's statement and
 * connection API. Inserts go through one insert adapter built in the constructor. Other writes
 * prepare an UPDATE, and reads prepare a SELECT, look up column positions by name, step through
 * the rows and rebuild JobStateEntity objects. Each operation runs inside performSuspending on the
 * shared database: reads are flagged read-only with no transaction, and writes are flagged
 * writable inside a transaction. JobStatus is stored as its constant name through two private
 * converters, which must agree with each other and with the literal status names in the
 * active-jobs query.
 */
package com.talsano.myapplication

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements JobStateDao against the RoomDatabase passed in. Every method borrows a connection
 * from that database rather than holding one itself.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JobStateDao_Impl(
  __db: RoomDatabase,
) : JobStateDao {
  /**
   * The database that every method runs on. It is assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertJob call. It holds the SQL text and the rule for
   * binding one entity's fields to it.
   */
  private val __insertAdapterOfJobStateEntity: EntityInsertAdapter<JobStateEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfJobStateEntity = object : EntityInsertAdapter<JobStateEntity>() {
      // OR REPLACE means a row that clashes with the new one on a primary or unique key is removed
      // and the new row written whole. So re-inserting a job overwrites all seven columns instead
      // of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `job_state_table` (`jobIdHex`,`jobType`,`rewardMicroUsdc`,`status`,`payloadPath`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      // Binds fields to placeholders 1 to 7 in the same order as the column list above. Reordering
      // either one without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: JobStateEntity) {
        statement.bindText(1, entity.jobIdHex)
        statement.bindText(2, entity.jobType)
        statement.bindLong(3, entity.rewardMicroUsdc)
        // The status goes into the table as its constant name, for example JobStatus.PROVING
        // becomes the text PROVING. The reads turn that text back through
        // __JobStatus_stringToEnum.
        statement.bindText(4, __JobStatus_enumToString(entity.status))
        val _tmpPayloadPath: String? = entity.payloadPath
        // A null payloadPath is bound as SQL NULL rather than as text, so the column stays NULL
        // until one of the payload updates sets it.
        if (_tmpPayloadPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpPayloadPath)
        }
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
      }
    }
  }

  /**
   * The flags passed are read-only false and in-transaction true, so the insert runs as a write
   * inside a transaction on the shared database.
   */
  public override suspend fun insertJob(job: JobStateEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfJobStateEntity.insert(_connection, job)
  }

  /**
   * Looks up one job by its jobIdHex text and returns null when no row matches. When more than one
   * row matches, only the first one stepped is read.
   */
  public override suspend fun getJob(jobId: String): JobStateEntity? {
    val _sql: String = "SELECT * FROM job_state_table WHERE jobIdHex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        // Column positions are found by name, not assumed. A table missing any of these seven
        // columns makes this throw before any row is read.
        val _columnIndexOfJobIdHex: Int = getColumnIndexOrThrow(_stmt, "jobIdHex")
        val _columnIndexOfJobType: Int = getColumnIndexOrThrow(_stmt, "jobType")
        val _columnIndexOfRewardMicroUsdc: Int = getColumnIndexOrThrow(_stmt, "rewardMicroUsdc")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayloadPath: Int = getColumnIndexOrThrow(_stmt, "payloadPath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Set on both branches below, so the lambda always yields either the built entity or null.
        val _result: JobStateEntity?
        if (_stmt.step()) {
          val _tmpJobIdHex: String
          _tmpJobIdHex = _stmt.getText(_columnIndexOfJobIdHex)
          val _tmpJobType: String
          _tmpJobType = _stmt.getText(_columnIndexOfJobType)
          val _tmpRewardMicroUsdc: Long
          _tmpRewardMicroUsdc = _stmt.getLong(_columnIndexOfRewardMicroUsdc)
          val _tmpStatus: JobStatus
          // Turning the stored text back into a status throws IllegalArgumentException for any
          // text not listed in __JobStatus_stringToEnum. One bad row therefore fails the whole
          // read.
          _tmpStatus = __JobStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpPayloadPath: String?
          if (_stmt.isNull(_columnIndexOfPayloadPath)) {
            _tmpPayloadPath = null
          } else {
            _tmpPayloadPath = _stmt.getText(_columnIndexOfPayloadPath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = JobStateEntity(_tmpJobIdHex,_tmpJobType,_tmpRewardMicroUsdc,_tmpStatus,_tmpPayloadPath,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the prepared statement even when binding, column lookup or enum
        // conversion throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getActiveJobs(): List<JobStateEntity> {
    // Leaves out the four statuses SETTLED, FAILED_NETWORK, FAILED_PROOF and EXPIRED; every other
    // status, INTERRUPTED included, counts as active. For example, a row in PROVING is returned
    // and a row in EXPIRED is not. These literals must match the text written by
    // __JobStatus_enumToString.
    val _sql: String =
        "SELECT * FROM job_state_table WHERE status NOT IN ('SETTLED', 'FAILED_NETWORK', 'FAILED_PROOF', 'EXPIRED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfJobIdHex: Int = getColumnIndexOrThrow(_stmt, "jobIdHex")
        val _columnIndexOfJobType: Int = getColumnIndexOrThrow(_stmt, "jobType")
        val _columnIndexOfRewardMicroUsdc: Int = getColumnIndexOrThrow(_stmt, "rewardMicroUsdc")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayloadPath: Int = getColumnIndexOrThrow(_stmt, "payloadPath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Starts empty and stays empty when no row matches, so callers get an empty list rather
        // than null.
        val _result: MutableList<JobStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JobStateEntity
          val _tmpJobIdHex: String
          _tmpJobIdHex = _stmt.getText(_columnIndexOfJobIdHex)
          val _tmpJobType: String
          _tmpJobType = _stmt.getText(_columnIndexOfJobType)
          val _tmpRewardMicroUsdc: Long
          _tmpRewardMicroUsdc = _stmt.getLong(_columnIndexOfRewardMicroUsdc)
          val _tmpStatus: JobStatus
          _tmpStatus = __JobStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpPayloadPath: String?
          if (_stmt.isNull(_columnIndexOfPayloadPath)) {
            _tmpPayloadPath = null
          } else {
            _tmpPayloadPath = _stmt.getText(_columnIndexOfPayloadPath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = JobStateEntity(_tmpJobIdHex,_tmpJobType,_tmpRewardMicroUsdc,_tmpStatus,_tmpPayloadPath,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllJobs(): List<JobStateEntity> {
    // Rows come back with the largest updatedAt first. Rows with equal updatedAt have no set order
    // among themselves.
    val _sql: String = "SELECT * FROM job_state_table ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfJobIdHex: Int = getColumnIndexOrThrow(_stmt, "jobIdHex")
        val _columnIndexOfJobType: Int = getColumnIndexOrThrow(_stmt, "jobType")
        val _columnIndexOfRewardMicroUsdc: Int = getColumnIndexOrThrow(_stmt, "rewardMicroUsdc")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPayloadPath: Int = getColumnIndexOrThrow(_stmt, "payloadPath")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<JobStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: JobStateEntity
          val _tmpJobIdHex: String
          _tmpJobIdHex = _stmt.getText(_columnIndexOfJobIdHex)
          val _tmpJobType: String
          _tmpJobType = _stmt.getText(_columnIndexOfJobType)
          val _tmpRewardMicroUsdc: Long
          _tmpRewardMicroUsdc = _stmt.getLong(_columnIndexOfRewardMicroUsdc)
          val _tmpStatus: JobStatus
          _tmpStatus = __JobStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpPayloadPath: String?
          if (_stmt.isNull(_columnIndexOfPayloadPath)) {
            _tmpPayloadPath = null
          } else {
            _tmpPayloadPath = _stmt.getText(_columnIndexOfPayloadPath)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = JobStateEntity(_tmpJobIdHex,_tmpJobType,_tmpRewardMicroUsdc,_tmpStatus,_tmpPayloadPath,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the same payloadPath column that updatePayloadPath and saveComputeCheckpoint write. The
   * result is whichever of the two wrote last.
   */
  public override suspend fun getComputeCheckpoint(jobId: String): String? {
    val _sql: String = "SELECT payloadPath FROM job_state_table WHERE jobIdHex = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only status and updatedAt. A jobId that matches no row changes nothing and raises no
   * error.
   */
  public override suspend fun updateJobStatus(
    jobId: String,
    newStatus: JobStatus,
    timestamp: Long,
  ) {
    val _sql: String = "UPDATE job_state_table SET status = ?, updatedAt = ? WHERE jobIdHex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __JobStatus_enumToString(newStatus))
        _argIndex = 2
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 3
        _stmt.bindText(_argIndex, jobId)
        // A single step runs the UPDATE, because the statement returns no rows to step through.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites payloadPath for the matching job. Any checkpoint text stored in that column is
   * lost.
   */
  public override suspend fun updatePayloadPath(jobId: String, path: String) {
    val _sql: String = "UPDATE job_state_table SET payloadPath = ? WHERE jobIdHex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        _argIndex = 2
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the checkpoint into the payloadPath column, replacing any path stored there.
   * getComputeCheckpoint reads it back from the same column.
   */
  public override suspend fun saveComputeCheckpoint(jobId: String, checkpointHex: String) {
    val _sql: String = "UPDATE job_state_table SET payloadPath = ? WHERE jobIdHex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, checkpointHex)
        _argIndex = 2
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The when has no else branch, so adding a JobStatus constant fails to compile until a branch is
   * added here. The matching text must also be added to __JobStatus_stringToEnum, or reads of that
   * status will throw.
   */
  private fun __JobStatus_enumToString(_value: JobStatus): String {
    val _result: String = when (_value) {
      JobStatus.CREATED -> "CREATED"
      JobStatus.CLAIMED -> "CLAIMED"
      JobStatus.NAVIGATING -> "NAVIGATING"
      JobStatus.CAPTURING -> "CAPTURING"
      JobStatus.PENDING -> "PENDING"
      JobStatus.QUEUED_LOCAL -> "QUEUED_LOCAL"
      JobStatus.TRANSMITTING -> "TRANSMITTING"
      JobStatus.AGGREGATING -> "AGGREGATING"
      JobStatus.PROVING -> "PROVING"
      JobStatus.ON_CHAIN -> "ON_CHAIN"
      JobStatus.DELIVERING -> "DELIVERING"
      JobStatus.SETTLED -> "SETTLED"
      JobStatus.FAILED_NETWORK -> "FAILED_NETWORK"
      JobStatus.FAILED_PROOF -> "FAILED_PROOF"
      JobStatus.EXPIRED -> "EXPIRED"
      JobStatus.INTERRUPTED -> "INTERRUPTED"
    }
    return _result
  }

  /**
   * Matching is exact and case-sensitive. For example, stored text such as Settled or SETTLED with
   * a trailing space reaches the else branch and throws.
   */
  private fun __JobStatus_stringToEnum(_value: String): JobStatus = when (_value) {
    "CREATED" -> JobStatus.CREATED
    "CLAIMED" -> JobStatus.CLAIMED
    "NAVIGATING" -> JobStatus.NAVIGATING
    "CAPTURING" -> JobStatus.CAPTURING
    "PENDING" -> JobStatus.PENDING
    "QUEUED_LOCAL" -> JobStatus.QUEUED_LOCAL
    "TRANSMITTING" -> JobStatus.TRANSMITTING
    "AGGREGATING" -> JobStatus.AGGREGATING
    "PROVING" -> JobStatus.PROVING
    "ON_CHAIN" -> JobStatus.ON_CHAIN
    "DELIVERING" -> JobStatus.DELIVERING
    "SETTLED" -> JobStatus.SETTLED
    "FAILED_NETWORK" -> JobStatus.FAILED_NETWORK
    "FAILED_PROOF" -> JobStatus.FAILED_PROOF
    "EXPIRED" -> JobStatus.EXPIRED
    "INTERRUPTED" -> JobStatus.INTERRUPTED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Returns an empty list, because status conversion is handled by the private functions above
     * and no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
