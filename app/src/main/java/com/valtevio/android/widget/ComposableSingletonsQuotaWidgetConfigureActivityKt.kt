package com.valtevio.android.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the widget configuration screen.
object `ComposableSingletons$QuotaWidgetConfigureActivityKt` {
    /**
     * Each lambda is held as a single instance, so the configure screen reuses it rather than
     * building a new one per recomposition.
     */
    internal val `lambda$437930140`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$-587741148`: @Composable () -> Unit = {
        Text("选择入口")
    }

    internal val `lambda$-957881244`: @Composable RowScope.() -> Unit = {
        Text("保存小组件配置")
    }
}
