/*
 * Stores two prebuilt lazy-list item lambdas that each emit only a vertical spacer.
 */
package com.valtevio.android.ui.logs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsLogsScreen {
    /**
     * The LazyItemScope receiver lets this serve as lazy-list item content; eight-dp gap.
     */
    internal val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Same shape as the small spacer, with a 24 dp gap.
     */
    internal val largeSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
