/*
 * Returns audio to normal mode with the speaker off after a call. A missing AudioManager or any
 * exception is silently ignored.
 */
package com.talsano.myapplication

import android.content.Context
import android.media.AudioManager

suspend fun LiveKitCallManager.onLeaveCallAudio() { try { val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager; manager?.mode = AudioManager.MODE_NORMAL; manager?.isSpeakerphoneOn = false } catch (e: Exception) {} }
