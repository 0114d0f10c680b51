/*
 * Returns recent call log rows, with the selection left to the DAO's getRecent query.
 */
package com.talsano.myapplication

class GetCallLogEntriesCoroutine(private val activity: MainActivity) {
    suspend operator fun invoke(): List<CallLogEntity> {
        val database = ExergyDatabase.getDatabase(activity.applicationContext)
        return database.callLogDao().getRecent()
    }
}
