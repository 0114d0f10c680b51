/*
 * Puts audio into communication mode with the speaker on. A null manager skips both settings, and
 * exceptions are logged rather than thrown.
 */
package com.talsano.myapplication

import android.media.AudioManager

suspend fun LiveKitCallManager.onJoinCallAudio(am: AudioManager?) { try { am?.mode = AudioManager.MODE_IN_COMMUNICATION; am?.isSpeakerphoneOn = true; emitLog("[LIVEKIT] AudioManager → MODE_IN_COMMUNICATION speaker=on") } catch (e: Exception) { emitLog(">>> [LIVEKIT] AudioManager setup failed: ${e.message}") } }
