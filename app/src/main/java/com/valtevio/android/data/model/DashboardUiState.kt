/*
 * Immutable dashboard screen state: stored endpoint and quota snapshot, a refreshing flag and an
 * optional message.
 */
package com.valtevio.android.data.model

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity

data class DashboardUiState(
    val endpoint: EndpointConfigEntity? = null,
    val snapshot: QuotaSnapshotEntity? = null,
    val isRefreshing: Boolean = false,
    val message: String? = null
)
