/*
 * Data one device sends for cloud sync: its id and name, endpoint ids to delete, and endpoints,
 * snapshots and history; every list defaults to empty.
 */
package com.valtevio.android.data.cloud

import com.valtevio.android.data.local.EndpointConfigEntity
import com.valtevio.android.data.local.QuotaHistoryEntity
import com.valtevio.android.data.local.QuotaSnapshotEntity

data class CloudSyncPush(
    val deviceId: String,
    val deviceName: String,
    val deletedEndpointIds: List<String> = emptyList(),
    val endpoints: List<EndpointConfigEntity> = emptyList(),
    val snapshots: List<QuotaSnapshotEntity> = emptyList(),
    val history: List<QuotaHistoryEntity> = emptyList()
)
