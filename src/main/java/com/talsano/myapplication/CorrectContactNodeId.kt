/*
 * Moves a contact from a wrong node id to a corrected one: it replaces the address-book row,
 * re-adds the contact to the messenger when a service exists, repoints stored messages in both
 * directions, then sends the notice on the main thread.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Corrects a contact whose nodeId was wrong — migrates address book + messages.
 */
internal suspend fun MainActivity.correctContactNodeId(
    bridge: MainActivity.ExergyKinesisBridge,
    oldNodeId: String,
    newNodeId: String,
    alias: String
) {
    val db = ExergyDatabase.getDatabase(this)
    val dltn = bridge.getDLTNService()

    db.nodeBookDao().delete(oldNodeId)
    // A blank alias falls back to a label built from the first eight characters of the new id.
    val resolvedName = alias.ifBlank { "Node ${newNodeId.take(8)}" }
    db.nodeBookDao().upsert(NodeBookEntity(newNodeId, resolvedName, System.currentTimeMillis()))

    dltn?.let { service ->
        val messenger = service.messenger
        val contact = messenger.getAllContacts().find { it.nodeId == oldNodeId }
        contact?.let {
            messenger.addManualContact(newNodeId, alias.ifBlank { it.displayName }, null)
        }
        db.dltnContactDao().delete(oldNodeId)
    }

    db.dltnMessageDao().repointMessagesToNode(oldNodeId, newNodeId)
    db.dltnMessageDao().repointMessagesFromNode(oldNodeId, newNodeId)

    withContext(Dispatchers.Main) {
        notifyContactNodeIdCorrected(this@correctContactNodeId, oldNodeId, newNodeId)
    }
}
