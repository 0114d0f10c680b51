package com.talsano.myapplication

import io.livekit.android.room.track.RemoteVideoTrack

/**
 * What RoomEventCollector calls (on the main thread) for each room event: each member hands on
 * to the manager's helper that holds its body, and so to the constructor's callbacks.
 */
internal class LiveKitCallManagerCallbacks(private val m: LiveKitCallManager) {
    fun onLiveKitConnected() = m.notifyConnected()
    suspend fun onLiveKitDisconnected() = DisconnectedDispatch(m).run()
    suspend fun onLiveKitParticipantLeft(id: String) = m.onJoinCallParticipantLeft(id)
    suspend fun onLiveKitRemoteVideoSubscribed(track: RemoteVideoTrack, id: String) {
        m.remoteAttached = false  // a new track attaches to the shared view again
        m.onJoinCallRemoteTrack(track, id)
    }
    fun onSpaceChatReceived(from: String, name: String, text: String) = m.notifyChatReceived(from, name, text)
    suspend fun onSpaceHandRaised(id: String) = m.handRaisedHandler(id)
    suspend fun onSpaceHandLowered(id: String) = m.handLoweredHandler(id)
    fun onSpaceCoHostChanged(id: String) = m.notifyCoHostGranted(id)
    suspend fun onSpaceForceMuted() = m.enforceMuteAndNotify()
    fun onSpaceRemoteMuted(id: String, muted: Boolean) = m.notifyMuteChanged(id, muted)
    fun onSpaceHostChanged(id: String) = m.notifyHostChanged(id)
    suspend fun onSpaceLocalRoleChanged(promoted: Boolean) = RoleChangeMicRoutine(promoted, m).run()
    fun onSpaceEnded() = m.notifySpaceEnded()
    fun onBgSoundReceived(sound: String, vol: Float) = m.notifyBgSound(sound, vol)
    fun onNodeNameChanged(nodeId: String, label: String) = m.notifyNameReceived(nodeId, label)
    suspend fun onRhoDeltaReceived(bytes: ByteArray) = m.rhoDeltaHandler(bytes)
    suspend fun onRhoSeedReceived(url: String) = m.rhoSeedHandler(url)
    suspend fun onLiveKitReaction(emoji: String) = ReactionDispatch(m, emoji).run()
    suspend fun onActiveSpeakersChanged(ids: Set<String>) = SpeakersChangedDispatch(m, ids).run()
    suspend fun onPermissionsGranted() = MicEnableRoutine(m).run()
    suspend fun onPermissionsRevoked() = MicDisableRoutine(m).run()
    suspend fun onLiveKitTrackFailed(id: String) = TrackSubscribeFailedDispatch(m, id).run()
}
