/*
 * Holds fixed labels for the cancel, title and save slots. The RowScope receivers let the cancel
 * and save labels fill slots such as Material button content.
 */
package com.valtevio.android.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the widget configuration screen.
object ComposableSingletonsQuotaWidgetConfigureActivity {
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text("选择入口")
    }

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text("保存小组件配置")
    }
}
