package com.valtevio.android.ui.logs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$LogsScreenKt` {
    /**
     * Held as single lambda instances in this object, so every use shares them; adds an 8 dp gap.
     */
    internal val `lambda$_505054085`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    /**
     * Same as above, with a 24 dp gap.
     */
    internal val `lambda$_432090059`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
