package com.talsano.myapplication

/**
 * Not a suspend function, so transcription blocks the calling thread.
 */
fun LiveKitCallManager.publishTranscriptionChunk(pcm: ShortArray) {
    // Only non-blank transcripts are published
    val text: String = transcribeChunk(pcm)
    if (text.isNotBlank()) publishTranscript(text)
}
