/*
 * Turns a per-preset span function into the (scope, index) form a lazy grid uses to size items.
 */
package com.talsano.myapplication

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PresetItemSpan(
    private val span: LazyGridItemSpanScope.(BgSoundPlayer.Preset) -> GridItemSpan,
    private val items: List<BgSoundPlayer.Preset>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope becomes the lambda's receiver.
        return span.invoke(scope, items[index])
    }
}
