/*
 * Saves a manually entered contact through the messenger, then tells the web page which node was
 * added.
 */
package com.talsano.myapplication

suspend fun exergyKinesisBridgeAddDLTNContact(
    svc: DLTNForegroundService,
    nodeId: String,
    displayName: String,
    walletAddress: String,
    activity: MainActivity
) {
    // An empty wallet address is passed as null.
    svc.messenger.addManualContact(nodeId, displayName, walletAddress.ifEmpty { null })
    activity.callJs("onDLTNContactAdded", nodeId)
}
