/*
 * Loads the saved endpoints once per appWidgetId and shows them as a radio list under a title row,
 * with cancel and save buttons below. The selection is the user's tapped row if any, otherwise the
 * first active endpoint. Save passes that id to onPick and is disabled while nothing is selected.
 * Button and title labels come from the shared lambdas in
 * ComposableSingletonsQuotaWidgetConfigureActivity.
 */
package com.valtevio.android.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.repository.QuotaRepository

/** Lists the saved endpoints; saving hands the picked one to onPick for widget appWidgetId. */
@Composable
fun ConfigureWidgetScreen(
    appWidgetId: Int,
    repository: QuotaRepository,
    onCancel: () -> Unit,
    onPick: (String) -> Unit,
) {
    // The list starts empty, so the first frame has no rows and a disabled save button until
    // getAllEndpoints returns.
    val endpoints by produceState(initialValue = emptyList<EndpointConfigEntity>(), appWidgetId) {
        value = repository.getAllEndpoints()
    }
    var pickedId by remember { mutableStateOf<String?>(null) }
    // An explicit tap wins over the active default. For example, with A inactive and B active, B
    // is selected until A is tapped; with no active endpoint and no tap, the selection is null.
    val selectedId = pickedId ?: endpoints.firstOrNull { it.isActive }?.id

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row { ComposableSingletonsQuotaWidgetConfigureActivity.titleLabel() }
            endpoints.forEach { endpoint ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { pickedId = endpoint.id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The radio and the whole row set the same state, so either tap selects the
                    // endpoint.
                    RadioButton(selected = endpoint.id == selectedId, onClick = { pickedId = endpoint.id })
                    Text(endpoint.name, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onCancel, content = ComposableSingletonsQuotaWidgetConfigureActivity.cancelLabel)
                // onPick only ever receives a non-null id, because a null selection disables the
                // button.
                Button(
                    onClick = { selectedId?.let(onPick) },
                    enabled = selectedId != null,
                    content = ComposableSingletonsQuotaWidgetConfigureActivity.saveLabel,
                )
            }
        }
    }
}
