package com.talsano.myapplication

import android.content.Context

/** The user's voice profile: cloud voice, personal instructions and context keywords ("" when unset). */
class VocalFingerprint(context: Context) {
    private val prefs = context.getSharedPreferences("vocal_fp", Context.MODE_PRIVATE)

    fun voiceId(): String = prefs.getString("voice_id", "")!!

    fun systemInstructions(): String = prefs.getString("system_instructions", "")!!

    fun keywords(): String = prefs.getString("keywords", "")!!
}
