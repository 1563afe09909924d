/*
 * Pairs one quota snapshot entity with the usage log entities mapped alongside it.
 */
package com.valtevio.android.data.network

import com.valtevio.android.data.local.QuotaSnapshotEntity
import com.valtevio.android.data.local.UsageLogEntity

data class MappedQuotaPayload(
    val snapshot: QuotaSnapshotEntity,
    val logs: List<UsageLogEntity>
)
