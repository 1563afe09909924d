package com.valtevio.android.ui.progress

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is built once in this object and reused by every composition.
 */
object ComposableSingletonsProgressScreenKt {
    internal val lambda1149484785: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1149484785, false
    ) { scope: LazyItemScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C56@2241L40:ProgressScreen.kt#cwfabb")
        // Changed bits under 0x11 reading 0x10 mean nothing changed, so the spacer may be skipped;
        // the low bit is passed on separately.
        if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1149484785, changed, -1, "com.valtevio.android.ui.progress.ComposableSingletons\$ProgressScreenKt.lambda\$-1149484785.<anonymous> (ProgressScreen.kt:56)")
            }
            // Fixed 8.dp vertical gap.
            Spacer(Modifier.Companion.height(8.dp), composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping still has to advance past this group so later groups stay aligned.
            composer.skipToGroupEnd()
        }
        Unit
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda1961040888: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1961040888, false
    ) { scope: LazyItemScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C85@3364L41:ProgressScreen.kt#cwfabb")
        if (composer.shouldExecute((changed and 0x11) != 0x10, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1961040888, changed, -1, "com.valtevio.android.ui.progress.ComposableSingletons\$ProgressScreenKt.lambda\$-1961040888.<anonymous> (ProgressScreen.kt:85)");
            }
            // Same skip rule as the 8.dp spacer, with a 24.dp gap.
            Spacer(Modifier.Companion.height(24.dp), composer, 6);
            if (isTraceInProgress()) {
                traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    } as Function3<LazyItemScope, Composer, Int, Unit>
}
