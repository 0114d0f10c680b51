/*
 * Top-level helpers keep Compose MutableState call settings in step with a DLTNCallEngine. Each
 * toggle flips a state value first and then passes the engine the value read back from that state,
 * so the engine always gets what the UI now shows. The renderer helpers store video views and pass
 * them to the engine. swapRenderers chooses between LiveKit texture renderers and WebRTC surface
 * renderers, depending on whether LiveKit is active.
 */
package com.talsano.myapplication

import androidx.compose.runtime.MutableState
import com.talsano.myapplication.lnes16.RhoCanvasRenderer
import io.livekit.android.renderer.TextureViewRenderer
import org.webrtc.SurfaceViewRenderer

// Small state accessors for the call controls and the click handlers that update the engine
// and the UI state.
private fun isMuted(state: MutableState<Boolean>): Boolean = state.value
private fun setMuted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSpeakerOn(state: MutableState<Boolean>): Boolean = state.value
private fun setSpeakerOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isVideoOn(state: MutableState<Boolean>): Boolean = state.value
internal fun setVideoOn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isRhoActive(state: MutableState<Boolean>): Boolean = state.value
private fun setRhoActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSelectedIndex(state: MutableState<Int>): Int = state.value
private fun setSelectedIndex(state: MutableState<Int>, value: Int) { state.value = value }
internal fun isPickerVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun setPickerVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getReaction(state: MutableState<String>): String = state.value
internal fun setReaction(state: MutableState<String>, value: String) { state.value = value }
private fun isSwapped(state: MutableState<Boolean>): Boolean = state.value
private fun setSwapped(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getPageIndex(state: MutableState<Int>): Int = state.value
internal fun setPageIndex(state: MutableState<Int>, value: Int) { state.value = value }
/**
 * Stores the new renderer, then calls setRenderers with the view currently held in localState as
 * the first argument and the new renderer as the second. If localState is still null, that null is
 * passed on.
 */
internal fun bindRenderer(
    state: MutableState<SurfaceViewRenderer?>,
    renderer: SurfaceViewRenderer,
    engine: DLTNCallEngine,
    localState: MutableState<SurfaceViewRenderer?>
) {
    state.value = renderer
    engine.setRenderers(localState.value, renderer)
}
/**
 * For example, with the speaker state false, the state becomes true and the engine receives
 * setSpeakerphoneOn(true).
 */
internal fun toggleSpeaker(engine: DLTNCallEngine, state: MutableState<Boolean>) {
    val next = !isSpeakerOn(state)
    setSpeakerOn(state, next)
    engine.setSpeakerphoneOn(isSpeakerOn(state))
}
internal fun toggleVideo(engine: DLTNCallEngine, state: MutableState<Boolean>) {
    val next = !isVideoOn(state)
    setVideoOn(state, next)
    engine.setVideoEnabled(isVideoOn(state))
}
internal fun toggleMute(engine: DLTNCallEngine, state: MutableState<Boolean>) {
    val next = !isMuted(state)
    setMuted(state, next)
    engine.setMuted(isMuted(state))
}
/**
 * The flag is flipped before branching, so both branches test the new value. Going from false to
 * true under LiveKit gives the local texture view to the local track and the remote view to the
 * remote track.
 */
internal fun swapRenderers(
    engine: DLTNCallEngine,
    localState: MutableState<TextureViewRenderer?>,
    remoteState: MutableState<TextureViewRenderer?>,
    localSurfaceState: MutableState<SurfaceViewRenderer?>,
    remoteSurfaceState: MutableState<SurfaceViewRenderer?>,
    swapState: MutableState<Boolean>
) {
    setSwapped(swapState, !isSwapped(swapState))
    if (engine.isLiveKitActive()) {
        if (isSwapped(swapState)) {
            // A null view is skipped by let, so the engine is not called for that side.
            localState.value?.let { engine.setLiveKitLocalRenderer(it) }
            remoteState.value?.let { engine.setLiveKitRemoteRenderer(it) }
        } else {
            // When not swapped, each view is assigned to the opposite track from the swapped
            // branch.
            localState.value?.let { engine.setLiveKitRemoteRenderer(it) }
            remoteState.value?.let { engine.setLiveKitLocalRenderer(it) }
        }
    } else {
        if (isSwapped(swapState)) {
            // Surface renderers may be null here and are passed through as they are.
            engine.setRenderers(localSurfaceState.value, remoteSurfaceState.value)
        } else {
            // The argument order here is the reverse of the swapped branch.
            engine.setRenderers(remoteSurfaceState.value, localSurfaceState.value)
        }
    }
}
/**
 * Has the same effect as toggleSpeaker but without the temporary variable.
 */
private fun toggleSpeakerCompact(engine: DLTNCallEngine, state: MutableState<Boolean>) {
    setSpeakerOn(state, !isSpeakerOn(state))
    engine.setSpeakerphoneOn(isSpeakerOn(state))
}
private fun toggleVideoCompact(engine: DLTNCallEngine, state: MutableState<Boolean>) {
    setVideoOn(state, !isVideoOn(state))
    engine.setVideoEnabled(isVideoOn(state))
}
private fun toggleMuteCompact(engine: DLTNCallEngine, state: MutableState<Boolean>) {
    setMuted(state, !isMuted(state))
    engine.setMuted(isMuted(state))
}
/**
 * When starting, the renderer is set before startRhoMode is called. In both directions the flag
 * changes only after the engine calls return, so an exception leaves the flag as it was.
 */
private fun toggleRhoMode(
    engine: DLTNCallEngine,
    rhoRenderer: RhoCanvasRenderer,
    rhoMode: MutableState<Boolean>
) {
    if (isRhoActive(rhoMode)) {
        engine.stopRhoMode()
        setRhoActive(rhoMode, false)
    } else {
        engine.setRhoRenderer(rhoRenderer)
        engine.startRhoMode()
        setRhoActive(rhoMode, true)
    }
}
/**
 * The reaction is stored before it is sent, and the picker is hidden last. If sendReaction throws,
 * the picker stays visible.
 */
internal fun sendReactionAndHide(
    value: String,
    engine: DLTNCallEngine,
    reactionState: MutableState<String>,
    visibleState: MutableState<Boolean>
) {
    setReaction(reactionState, value)
    engine.sendReaction(value)
    setPickerVisible(visibleState, false)
}
