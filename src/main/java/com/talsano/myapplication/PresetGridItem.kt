/*
 * Draws one tappable preset tile in a lazy grid, looking the preset up by index in the shared
 * list. The tile is highlighted when its id equals currentSound. A tap hands the preset id and the
 * slider volume to onSelect through PresetSelectAction.
 */
package com.talsano.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PresetGridItem(
    private val items: List<BgSoundPlayer.Preset>,
    private val currentSound: String,
    private val accent: Color,
    private val onSelect: (id: String, vol: Float) -> Unit,
    private val sliderVol: MutableState<Float>,
    private val textCol: Color,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the grid's item count must
        // come from this same list.
        val preset = items[index]
        // Every preset whose id equals currentSound is highlighted, and if no id matches, no tile
        // is.
        val isActive = preset.id == currentSound
        // Clip comes before background so the fill follows the 16 dp rounded shape. Padding comes
        // after clickable so the touch area covers the whole tile, padding included.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (isActive) accent.copy(alpha = 0.18f) else MUTED.copy(alpha = 0.08f)
                )
                .border(
                    1.dp,
                    if (isActive) accent.copy(alpha = 0.7f) else MUTED.copy(alpha = 0.18f),
                    RoundedCornerShape(16.dp)
                )
                .clickable(onClick = PresetSelectAction(onSelect, preset, sliderVol))
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The emoji sits above the label. An active tile shows a bold label in the accent
            // colour, and the others use textCol at normal weight.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(preset.emoji, fontSize = 26.sp)
                Spacer(Modifier.height(5.dp))
                Text(
                    preset.label,
                    color = if (isActive) accent else textCol,
                    fontSize = 12.sp,
                    fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
