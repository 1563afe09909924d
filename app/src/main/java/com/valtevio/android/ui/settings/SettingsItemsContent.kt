/*
 * Draws one grid cell: the item at the index, cast to EndpointWithSnapshot, shown as a name card
 * whose click selects it.
 */
package com.valtevio.android.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valtevio.android.data.local.EndpointWithSnapshot

class SettingsItemsContent(
    private val items: List<Any?>,
    private val selectedEndpoint: MutableState<EndpointWithSnapshot?>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val snapshot = items[index] as EndpointWithSnapshot
        // Remembered per snapshot, so the same click lambda is reused across recompositions.
        val onClick = remember(snapshot) { { selectedEndpoint.value = snapshot } }
        EndpointNameCard(snapshot, onClick)
    }
}
