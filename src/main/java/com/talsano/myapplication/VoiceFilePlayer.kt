package com.talsano.myapplication

import android.media.MediaPlayer

import java.io.File

// Plays the file once, then releases the player and deletes the file
fun playVoiceFile(file: File) {
    val mp = MediaPlayer()
    mp.setDataSource(file.absolutePath)
    mp.setOnCompletionListener { it.release(); file.delete() }
    mp.prepareAsync()
    // Set after prepareAsync, but on the main thread the prepared callback still arrives later.
    mp.setOnPreparedListener { it.start() }
}
