/*
 * Applies a cloud sync response to the local database. Each endpoint is merged with its existing
 * local row, while snapshots and history are upserted as delivered. Afterwards it makes sure one
 * endpoint is active whenever any endpoint exists.
 */
package com.valtevio.android.data.repository

import com.valtevio.android.data.cloud.CloudSyncResponse
import com.valtevio.android.data.cloud.mergeCloudEndpoint

internal suspend fun QuotaRepository.applyCloudState(response: CloudSyncResponse) {
    response.endpoints.forEach { cloudEndpoint ->
        val local = dao.getEndpointById(cloudEndpoint.id)
        dao.upsertEndpoint(mergeCloudEndpoint(local, cloudEndpoint))
    }
    response.snapshots.forEach { dao.upsertSnapshot(it) }
    response.history.forEach { dao.upsertQuotaHistory(it) }
    val endpoints = dao.getAllEndpoints()
    // If the merged endpoints leave none active, the first one returned by getAllEndpoints is
    // activated. An empty table is left unchanged.
    if (endpoints.isNotEmpty() && endpoints.none { it.isActive }) {
        dao.activateOnly(endpoints.first().id, System.currentTimeMillis())
    }
}
