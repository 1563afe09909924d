/*
 * Holds two prebuilt lazy-list item lambdas, each drawing only a vertical spacer, so list code can
 * pass one stored instance instead of building a new lambda.
 */
package com.valtevio.android.ui.progress

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsProgressScreen {
    /**
     * Adds an 8.dp vertical gap as a lazy list item.
     */
    internal val smallSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    // Same as the 8.dp spacer, with a 24.dp gap.
    internal val largeSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
