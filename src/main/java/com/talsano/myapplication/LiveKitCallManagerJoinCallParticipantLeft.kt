/*
 * Reports a departed participant's id to onParticipantLeft, if that callback is set.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.onJoinCallParticipantLeft(id: String) { onParticipantLeft?.invoke(id) }
