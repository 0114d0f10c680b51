package com.talsano.myapplication

/** Report the sealed drop to the UI, and its anchoring once a tx hash is known. */
internal fun MainActivity.sealDeadDropOnline(dropId: String, txHash: String, localId: String) {
    callJs("onDropSealed", dropId)
    // A blank tx hash means not yet anchored, so only onDropSealed fires.
    if (txHash.isNotBlank()) callJs("onDropAnchored", localId, txHash)
}
