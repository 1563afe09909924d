/*
 * Cloud sync reply: the server's time in epoch milliseconds plus endpoint, snapshot and history
 * records; none of its lists has a default.
 */
package com.valtevio.android.data.cloud

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity

data class CloudSyncResponse(
    val serverTimeEpochMillis: Long,
    val endpoints: List<EndpointConfigEntity>,
    val snapshots: List<QuotaSnapshotEntity>,
    val history: List<QuotaHistoryEntity>
)
