package com.valtevio.android.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.valtevio.android.data.local.EndpointWithSnapshot

/**
 * Draws one endpoint card per grid cell; tapping a card stores its snapshot in selectedEndpoint.
 */
class SettingsItemsContent(
    private val items: List<Any?>,
    private val selectedEndpoint: MutableState<EndpointWithSnapshot?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override operator fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, flags: Int) {
        var flags = flags
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Scope bits are unset, so record whether scope changed: 0x4 if changed, 0x2 if same.
        if ((flags and 0x6) == 0) {
            flags = flags or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((flags and 0x30) == 0) {
            flags = flags or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // 0x93 covers the scope, index and low bits; 0x92 means both inputs are unchanged, which
        // allows a skip.
        if (composer.shouldExecute((flags and 0x93) != 0x92, flags and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    flags,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            // Throws ClassCastException if items holds anything other than EndpointWithSnapshot.
            val snapshot = items[index] as EndpointWithSnapshot
            composer.startReplaceGroup(-376144750)
            sourceInformation(composer, "CN(item)*194@8558L27,192@8453L162:SettingsScreen.kt#rdqf3z")
            sourceInformationMarkerStart(composer, -1397603798, "CC(remember):SettingsScreen.kt#9igjgp")
            val changed = composer.changed(snapshot)
            var remembered = composer.rememberedValue()
            // The click lambda is rebuilt only when the snapshot changes, so the card otherwise
            // gets the same callback instance.
            if (changed || remembered === Composer.Companion.Empty) {
                remembered = { selectedEndpoint.value = snapshot }
                composer.updateRememberedValue(remembered)
            }
            sourceInformationMarkerEnd(composer)
            EndpointNameCard(snapshot, remembered as Function0<Unit>, composer, 0x0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
