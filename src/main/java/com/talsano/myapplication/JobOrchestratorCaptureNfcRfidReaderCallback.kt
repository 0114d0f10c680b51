package com.talsano.myapplication

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class JobOrchestratorCaptureNfcRfidReaderCallback(
    private val nfcAdapter: NfcAdapter,
    private val activity: Activity,
    private val callback: (String) -> Unit,
    private val context: Context,
    private val continuation: CancellableContinuation<ByteArray>
) : NfcAdapter.ReaderCallback {
    override fun onTagDiscovered(tag: Tag) {
        // Reader mode stops at the first tag, so a single UID is captured.
        nfcAdapter.disableReaderMode(activity)
        // Colon-separated hex, e.g. bytes 0x04, 0xA1 become 04:A1.
        val uid = tag.id.joinToString(":", transform = JobOrchestratorCaptureNfcRfidUidHex)
        callback("[NFC] Injecting GPS Anchor...")
        // The geospatial capture suspends, so it runs in a new IO coroutine that resumes the
        // continuation.
        CoroutineScope(Dispatchers.IO).launch {
            JobOrchestratorCaptureNfcRfidWork(context, uid, continuation).run()
        }
    }
}
