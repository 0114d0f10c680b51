package com.talsano.myapplication

import android.app.Activity
import android.app.KeyguardManager
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/*
 * Stand-in for WebRTC's native media engine (it cannot load here): Robolectric shadows of the few
 * org.webrtc calls WebRtcClient makes, registered for every Robolectric run (robolectric.properties).
 * A peer connection makes a plain SDP, takes the other side's, and reports ICE connected once it
 * holds both descriptions; its data channel takes a send while it is connected. No audio, video or
 * data flows.
 */

private fun <T> native(c: Class<T>): T = ReflectionHelpers.callConstructor(c, ClassParameter.from(Long::class.javaPrimitiveType, 1L))

@Implements(PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactory {
    companion object {
        @JvmStatic @Implementation fun initialize(options: PeerConnectionFactory.InitializationOptions) {}
        val observers = ConcurrentHashMap<PeerConnection, PeerConnection.Observer>()
    }
    @Implementation fun __constructor__(nativeFactory: Long) {}
    @Implementation fun createPeerConnection(c: PeerConnection.RTCConfiguration, o: PeerConnection.Observer): PeerConnection =
        native(PeerConnection::class.java).also { observers[it] = o }
    @Implementation fun createAudioSource(c: MediaConstraints): AudioSource? = null
    @Implementation fun createAudioTrack(id: String, s: AudioSource?): AudioTrack? = null
}

@Implements(PeerConnectionFactory.Builder::class, isInAndroidSdk = false)
class ShadowPeerConnectionFactoryBuilder {
    @Implementation fun createPeerConnectionFactory(): PeerConnectionFactory = native(PeerConnectionFactory::class.java)
}

@Implements(PeerConnection::class, isInAndroidSdk = false)
class ShadowPeerConnection {
    companion object {
        val connected = java.util.concurrent.CopyOnWriteArrayList<PeerConnection>()
        val channels = ConcurrentHashMap<DataChannel, PeerConnection>()
    }
    @RealObject lateinit var real: PeerConnection
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null

    private fun sdp(type: SessionDescription.Type) = SessionDescription(type,
        "v=0\r\no=- ${System.nanoTime()} 1 IN IP4 0.0.0.0\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=rtpmap:111 opus/48000/2\r\n")

    @Implementation fun createOffer(o: SdpObserver, c: MediaConstraints) = o.onCreateSuccess(sdp(SessionDescription.Type.OFFER))
    @Implementation fun createAnswer(o: SdpObserver, c: MediaConstraints) = o.onCreateSuccess(sdp(SessionDescription.Type.ANSWER))
    @Implementation fun setLocalDescription(o: SdpObserver, d: SessionDescription) { local = d; o.onSetSuccess(); connect() }
    @Implementation fun setRemoteDescription(o: SdpObserver, d: SessionDescription) { remote = d; o.onSetSuccess(); connect() }

    private fun connect() {
        if (local == null || remote == null || real in connected) return
        connected += real
        ShadowPeerConnectionFactory.observers[real]!!.onIceConnectionChange(PeerConnection.IceConnectionState.CONNECTED)
    }

    @Implementation fun addTrack(t: MediaStreamTrack?, ids: List<String>): RtpSender? = null
    @Implementation fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        native(DataChannel::class.java).also { channels[it] = real }
    @Implementation fun getSenders(): List<RtpSender> = emptyList()
    @Implementation fun addIceCandidate(c: IceCandidate): Boolean = true
    @Implementation fun close() { connected -= real }
}

@Implements(DataChannel::class, isInAndroidSdk = false)
class ShadowDataChannel {
    @RealObject lateinit var real: DataChannel
    /** As an open native channel: a send is taken while the connection is connected (the bytes go nowhere). */
    @Implementation fun send(buffer: DataChannel.Buffer): Boolean = ShadowPeerConnection.channels[real] in ShadowPeerConnection.connected
}

/** Android takes a null dismiss callback (nothing is told); Robolectric's shadow calls it. */
@Implements(KeyguardManager::class)
class ShadowNullCallbackKeyguardManager : ShadowKeyguardManager() {
    @Implementation override fun requestDismissKeyguard(activity: Activity, callback: KeyguardManager.KeyguardDismissCallback?) {
        if (callback != null) super.requestDismissKeyguard(activity, callback)
    }
}
