/*
 * Adapts a per-item span function to the grid's index-based span callback by looking up
 * items[index].
 */
package com.talsano.myapplication

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpanAt(
    private val span: (LazyGridItemSpanScope, String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
