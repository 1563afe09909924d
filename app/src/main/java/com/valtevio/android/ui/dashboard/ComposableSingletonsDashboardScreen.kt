/*
 * Holds one shared composable lambda for the dashboard's lazy list, a fixed 20 dp vertical spacer,
 * so the same instance can be reused wherever the list needs a gap.
 */
package com.valtevio.android.ui.dashboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDashboardScreen {
    /** Lazy list item that adds vertical spacing on the dashboard. */
    internal val itemSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier.height(
                20.dp,
            ),
        )
    }
}
