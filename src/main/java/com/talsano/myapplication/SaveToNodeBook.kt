/*
 * Upserts a node book row stamped with the current time, then notifies JavaScript on the main
 * thread once the write has returned.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveToNodeBook(activity: MainActivity, id: String, alias: String) {
    val db = ExergyDatabase.getDatabase(activity)
    // A blank alias falls back to the id's first eight characters, e.g. "abcd1234ef" gives "Node
    // abcd1234"; shorter ids are used whole.
    val finalAlias = if (alias.isBlank()) "Node ${id.take(8)}" else alias
    db.nodeBookDao().upsert(
        NodeBookEntity(id, finalAlias, System.currentTimeMillis())
    )
    withContext(Dispatchers.Main) {
        notifyNodeBookSaved(activity, id)
    }
}
