package com.talsano.myapplication

import io.livekit.android.room.track.Track

/**
 * The shared remote view always updates. Per-participant routing is skipped for an empty id.
 */
suspend fun LiveKitCallManager.onJoinCallRemoteTrack(track: Track, id: String) { onRemoteVideoTrack(track); attachRemote(); if (id.isNotEmpty()) { onParticipantVideo?.invoke(id, track); attachParticipant(id) } }
