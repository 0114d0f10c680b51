package com.talsano.myapplication

/** Report a group send failure to the UI via callJs. */
internal fun MainActivity.reportGroupSendFailed(roomId: String) {
    // The UI gets a fixed retry message rather than the underlying error.
    callJs("onGroupSendFailed", roomId, "Group sync needed — please try again")
}
