package com.talsano.myapplication

import android.app.Activity
import android.nfc.NfcAdapter

internal class JobOrchestratorCaptureNfcRfidCancelHandler(
    private val nfcAdapter: NfcAdapter,
    private val activity: Activity
) : (Throwable?) -> Unit {
    /**
     * Runs when the wait is cancelled and turns reader mode off for this activity.
     */
    override fun invoke(cause: Throwable?) {
        nfcAdapter.disableReaderMode(activity)
    }
}
