/*
 * Shared Compose building blocks for call controls: a panel colour choice, a round icon button
 * with a caption, a glyph-to-icon wrapper, avatar initials from a node id, and thin accessors over
 * Compose state. RoundAction only picks an icon and hands everything to CallBtn, which draws the
 * circle and caption; the accessors read or write .value and hold no state of their own.
 */
package com.talsano.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Background of a panel button, lighter when the button is active
internal fun PANELBTN(active: Boolean) = Color(if (active) 0xFF2A3942 else 0xFF374550)

// Round call button: a clickable coloured circle with an icon, and a label below it.
@Composable
internal fun CallBtn(
    icon:  ImageVector,
    label: String,
    bg:    Color,
    tint:  Color = Color.White,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping before background and clickable keeps both the fill and the touch ripple inside
        // the 56dp circle.
        Box(
            modifier = Modifier.size(56.dp).clip(CircleShape).background(bg)
                .clickable { onClick() },
            contentAlignment = Alignment.Center
        ) {
            // The label doubles as the icon's accessibility description, so screen readers
            // announce the same text shown below.
            Icon(icon, contentDescription = label,
                 modifier = Modifier.size(26.dp), tint = tint)
        }
        // At 62dp the caption is slightly wider than the 56dp circle; longer labels wrap onto
        // centred lines instead of widening the column.
        Text(label, color = MUTED, fontSize = 11.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 4.dp).width(62.dp))
    }
}

// ── Small helpers ─────────────────────────────────────────────────────────────
// Round call-action button: the cross glyph shows the hang-up icon,
// any other glyph shows the call icon.
@Composable
internal fun RoundAction(glyph: String, label: String, bg: Color, onClick: () -> Unit) {
    // Matching is whole-string equality, so a glyph with extra characters or spaces falls through
    // to the call icon.
    CallBtn(icon = if (glyph == "\u2715") Icons.Rounded.CallEnd else if (glyph == "\uD83D\uDCDE") Icons.Rounded.Call else Icons.Rounded.Call, label = label, bg = bg, onClick = onClick)
}

/**
 * Keeps only letters and digits, then takes up to two, uppercased: "node-7a" gives "NO", "x" gives
 * "X", and "--" gives "#".
 */
internal fun initials(nodeId: String): String {
    val letters = nodeId.filter { it.isLetterOrDigit() }
    return when {
        letters.length >= 2 -> letters.take(2).uppercase()
        letters.isNotEmpty() -> letters.uppercase()
        else -> "#"
    }
}

// --- Reader functions ---
internal fun readControlBarFlag(s: MutableState<Boolean>) = s.value
/**
 * Writing the state value makes any composable that read it recompose.
 */
internal fun writeControlBarFlag(s: MutableState<Boolean>, value: Boolean) { s.value = value }

/**
 * Reading .value inside a composable subscribes that composable to later changes of the state.
 */
internal fun readCallState(s: State<DLTNCallEngine.CallState>) = s.value
internal fun readVideoActive(s: State<Boolean>) = s.value
internal fun readLocalVideoOn(s: State<Boolean>) = s.value
internal fun readRemoteVideoOn(s: State<Boolean>) = s.value
internal fun readParticipants(s: State<List<String>>) = s.value
internal fun readText(s: State<String>) = s.value
internal fun readIsVideoCall(s: State<Boolean>) = s.value

private fun setCallScreenText(ms: MutableState<String>, value: String) { ms.value = value }
