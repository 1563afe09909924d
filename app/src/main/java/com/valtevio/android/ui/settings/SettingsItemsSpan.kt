/*
 * Maps a grid index to a span by looking up the item and passing it, with the span scope, to the
 * given function.
 */
package com.valtevio.android.ui.settings

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SettingsItemsSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override operator fun invoke(scope: LazyGridItemSpanScope, p2: Int): GridItemSpan = span.invoke(scope, items[p2])
}
