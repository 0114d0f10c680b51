/*
 * Draws one participant's thumbnail in Compose, choosing between a LiveKit texture renderer, a
 * WebRTC surface renderer or an initials avatar, then overlaying an id label and pin badge. Any
 * renderer it creates is handed to the caller through a callback, and a WebRTC renderer passed
 * back in later is reused instead of being rebuilt.
 */
package com.talsano.myapplication

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.renderer.TextureViewRenderer
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Gold fill for the pin rank badge.
 */
internal val PINNED = Color(0xFFFFD700)

// One participant's small tile: live video when active, otherwise an initials avatar,
// plus a short id label and an optional pin rank badge.
@Composable
internal fun ThumbTile(
    peerId: String,
    pinRank: Int,
    renderer: SurfaceViewRenderer?,
    isVideoActive: Boolean,
    eglContext: EglBase.Context?,
    modifier: Modifier = Modifier,
    onRendererReady: (SurfaceViewRenderer) -> Unit,
    onTap: () -> Unit,
    isLiveKit: Boolean = false,
    onLiveKitRenderer: (TextureViewRenderer) -> Unit = {}
) {
    // The rounded clip comes before the background, so the dark fill takes the 6dp corners, and a
    // tap anywhere on the tile calls onTap.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF1A2E3A))
            .clickable { onTap() }
    ) {
        // The LiveKit check comes first, so when both flags are true, renderer and eglContext are
        // ignored.
        if (isVideoActive && isLiveKit) {
            // The factory runs only when the view is created, not on every recomposition, so
            // onLiveKitRenderer fires once per created view.
            AndroidView(
                factory = { ctx ->
                    TextureViewRenderer(ctx).also { onLiveKitRenderer(it) }
                },
                modifier = Modifier.fillMaxSize()
            )
        } else if (isVideoActive) {
            // A non-null renderer is reused as is and onRendererReady is skipped; only a freshly
            // built one is configured and reported.
            AndroidView(
                factory = { ctx ->
                    renderer ?: SurfaceViewRenderer(ctx).apply {
                        // Crops the video to fill the tile rather than letterboxing it.
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        // Binds to the shared EGL context with no render event listener.
                        init(eglContext, null)
                        // Called after init, so the caller always receives a ready renderer.
                        onRendererReady(this)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF2A3942)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(initials(peerId), color = ACCENT, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Declared after the media content so it draws on top. take(7) turns "abcdef123" into
        // "abcdef1", and shorter ids show whole.
        Text(
            text = peerId.take(7),
            modifier = Modifier.align(Alignment.BottomStart).padding(3.dp)
                .clip(RoundedCornerShape(3.dp)).background(Color(0xAA000000)).padding(horizontal = 3.dp, vertical = 1.dp),
            color = Color.White,
            fontSize = 9.sp
        )
        // Ranks 0, negative or 7 and above show no badge.
        if (pinRank in 1..6) {
            Text(
                text = "$pinRank",
                modifier = Modifier.align(Alignment.TopEnd).padding(3.dp)
                    .size(16.dp).clip(CircleShape).background(PINNED).wrapContentSize(Alignment.Center),
                color = Color.Black,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
