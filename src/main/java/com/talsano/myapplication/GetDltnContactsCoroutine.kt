/*
 * Merges messenger contacts, node book entries and node ids found in stored messages into one JSON
 * contact list for the page. Each field sits in a map keyed by node id, and allIds is the union of
 * ids, so each node appears once. Only the callJs step is switched to Dispatchers.Main.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GetDltnContactsCoroutine(private val activity: MainActivity, private val service: DLTNForegroundService) {
    suspend operator fun invoke() {
        val db = ExergyDatabase.getDatabase(activity)
        val contacts = service.messenger.getAllContacts()
        val nodeBookAll = db.nodeBookDao().getAll()
        val knownIds = db.dltnMessageDao().getAllContactNodeIds()
        val myNodeId = service.messenger.localNodeId()
        val merged = HashMap<String, String>()
        val lastSeen = HashMap<String, Long>()
        val rssi = HashMap<String, Int>()
        val trusted = HashMap<String, Boolean>()
        val allIds = mutableSetOf<String>()
        for (c in contacts) {
            merged[c.nodeId] = c.displayName
            lastSeen[c.nodeId] = c.lastSeenMs
            rssi[c.nodeId] = c.rssiLast
            trusted[c.nodeId] = c.trusted
            allIds.add(c.nodeId)
        }
        for (nb in nodeBookAll) {
            // Node book entries run after contacts, so their alias overrides the contact name and
            // marks the node trusted, while last seen keeps the larger value.
            merged[nb.nodeId] = nb.alias
            lastSeen[nb.nodeId] = maxOf(lastSeen[nb.nodeId] ?: 0L, nb.lastSeen)
            trusted[nb.nodeId] = true
            allIds.add(nb.nodeId)
        }
        for (kid in knownIds) {
            // These ids only mark a node as present; blank ids and the local node's own id are
            // skipped.
            if (kid.isNotBlank() && kid != myNodeId) {
                allIds.add(kid)
            }
        }
        val arr = JSONArray()
        for (id in allIds) {
            val obj = JSONObject()
            obj.put("nodeId", id)
            // Ids with no data get defaults: a name from the first eight id characters, last seen
            // 0, rssi -100 and untrusted.
            obj.put("displayName", merged[id] ?: "Node ${id.take(8)}")
            obj.put("lastSeenMs", lastSeen[id] ?: 0L)
            obj.put("rssiLast", rssi[id] ?: -100)
            obj.put("trusted", trusted[id] ?: false)
            arr.put(obj)
        }
        withContext(Dispatchers.Main) {
            activity.callJs("onDLTNContactsLoaded", arr.toString())
        }
    }
}
