/*
 * Draws the bottom call-control panel: a primary row of Speaker, Mute, More and End, and a second
 * row of Video, Rho, an optional Flip, React, Add and Reconnect that slides in only while a local
 * expanded flag is true. Every button hands its tap to one of the caller's lambdas, and the panel
 * keeps no call state of its own. It only derives icons, labels and colours from isMuted,
 * isSpeakerOn, isVideoOn, rhoOn and showFlip. The expanded flag is a remembered MutableState, so
 * it survives recomposition but starts false again whenever ControlBar re-enters the composition.
 * Every read and toggle of it goes through readControlBarFlag and writeControlBarFlag.
 */
package com.talsano.myapplication

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EmojiEmotions
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.FlipCameraAndroid
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.SyncAlt
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ── Control bar: quick actions + expandable extras ── */
@Composable
internal fun ControlBar(
    isMuted: Boolean,
    isSpeakerOn: Boolean,
    isVideoOn: Boolean,
    onSpeaker: () -> Unit,
    onVideo: () -> Unit,
    onFlip: () -> Unit,
    onMute: () -> Unit,
    onAdd: () -> Unit,
    onReconnect: () -> Unit,
    onEnd: () -> Unit,
    onReact: () -> Unit,
    showFlip: Boolean,
    onRho: () -> Unit = {},
    rhoOn: Boolean = false
) {
    // Local only — "More" just reveals the advanced row, it isn't real state.
    val expanded = remember { mutableStateOf(false) }

    // The modifier order matters here: clip comes before background so the panel fill gets the
    // rounded 28dp top corners, and both paddings come after background so the coloured area
    // reaches the edges while the content is inset 16dp at the sides, 16dp at the top and 24dp at
    // the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .background(PANEL)
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp, bottom = 24.dp)
    ) {
        // Primary row — always visible.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Speaker — green when active
            CallBtn(
                if (isSpeakerOn) Icons.Rounded.VolumeUp else Icons.Rounded.VolumeOff,
                "Speaker", PANELBTN(isSpeakerOn),
                if (isSpeakerOn) ACCENT else Color.White,
                onSpeaker
            )
            // Mute
            CallBtn(
                if (isMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                if (isMuted) "Unmute" else "Mute",
                if (isMuted) Color(0xFF6B1919) else PANELBTN(false),
                if (isMuted) Color(0xFFFF6B6B) else Color.White,
                onMute
            )
            // More — expands the advanced row below
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The tap handler writes the negation of the current flag, so each tap flips it;
                // with the flag false, a tap sets it true and shows the advanced row. While
                // expanded, the circle takes a fixed highlight background instead of
                // PANELBTN(false). Clipping to CircleShape before background and clickable makes
                // both the fill and the touch feedback 56dp circles.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(if (readControlBarFlag(expanded)) Color(0xFF2A3942) else PANELBTN(false))
                        .clickable { writeControlBarFlag(expanded, !readControlBarFlag(expanded)) },
                    contentAlignment = Alignment.Center
                ) {
                    // The glyph switches from MoreHoriz to ExpandMore and the tint switches to
                    // ACCENT while expanded. The content description stays "More" in both states.
                    Icon(
                        if (readControlBarFlag(expanded)) Icons.Rounded.ExpandMore else Icons.Rounded.MoreHoriz,
                        contentDescription = "More",
                        modifier = Modifier.size(26.dp),
                        tint = if (readControlBarFlag(expanded)) ACCENT else Color.White
                    )
                }
                // The fixed 62dp width with centred text keeps this column's footprint independent
                // of the label length, so the SpaceEvenly spacing of the primary row stays stable.
                Text(
                    "More",
                    color = MUTED,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp).width(62.dp)
                )
            }
            // End — always red, always last
            RoundAction("\u2715", "End", RED) { onEnd() }
        }

        // Advanced row — only while "More" is expanded.
        AnimatedVisibility(
            visible = readControlBarFlag(expanded),
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // This row is composed only while the flag is true, and the enter and exit animations
            // change its height. The 20dp top padding separates it from the primary row. Because
            // onRho and rhoOn default to a no-op and false, a caller that omits them still gets a
            // Rho button, but tapping it does nothing and it never shows as on.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Video toggle — green when video is on
                CallBtn(
                    if (isVideoOn) Icons.Rounded.Videocam else Icons.Rounded.VideocamOff,
                    "Video", PANELBTN(isVideoOn),
                    if (isVideoOn) ACCENT else Color.White,
                    onVideo
                )
                // Rho toggle — green when on, like Video.
                CallBtn(
                    Icons.Rounded.Face,
                    "Rho", PANELBTN(rhoOn),
                    if (rhoOn) ACCENT else Color.White,
                    onRho
                )
                // Flip camera — only when showFlip is set
                if (showFlip) {
                    // When showFlip is false, no Flip button is composed at all, so the row holds
                    // five buttons instead of six and SpaceEvenly redistributes the gaps among
                    // them.
                    CallBtn(
                        Icons.Rounded.FlipCameraAndroid,
                        "Flip", PANELBTN(false)
                    ) { onFlip() }
                }
                // React, like Flip and Add, passes no tint, so CallBtn's own default tint applies.
                // Its background is PANELBTN(false), since it has no on state.
                CallBtn(Icons.Rounded.EmojiEmotions, "React", PANELBTN(false)) { onReact() }
                CallBtn(Icons.Rounded.PersonAdd, "Add", PANELBTN(false)) { onAdd() }
                // Reconnect — always accent
                CallBtn(Icons.Rounded.SyncAlt, "Reconnect", Color(0xFF1A3A2A), ACCENT, onReconnect)
            }
        }
    }
}
