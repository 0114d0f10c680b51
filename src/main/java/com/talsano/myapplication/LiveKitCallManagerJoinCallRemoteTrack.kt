/*
 * Each remote track is set and attached as the remote video. A non-empty id also triggers
 * onParticipantVideo and attaches that participant.
 */
package com.talsano.myapplication

import io.livekit.android.room.track.RemoteVideoTrack

suspend fun LiveKitCallManager.onJoinCallRemoteTrack(track: RemoteVideoTrack, id: String) { onRemoteVideoTrack(track); attachRemote(); if (id.isNotEmpty()) { onParticipantVideo?.invoke(id, track); attachParticipant(id) } }
