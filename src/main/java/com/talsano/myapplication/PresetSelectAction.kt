/*
 * A click handler that reports a preset's id with the slider volume read at the moment of the tap,
 * not when the handler was built.
 */
package com.talsano.myapplication

import androidx.compose.runtime.MutableState

internal class PresetSelectAction(
    private val onSelect: (String, Float) -> Unit,
    private val preset: BgSoundPlayer.Preset,
    private val sliderVol: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        onSelect(preset.id, sliderVol.value)
    }
}
