/*
 * Turns an item-based span lambda into the (scope, index) form used for lazy-grid spans, passing
 * the span scope through unchanged and looking up items[index].
 */
package com.talsano.myapplication

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpacesGridSpanProvider(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items.get(index))
    }
}
