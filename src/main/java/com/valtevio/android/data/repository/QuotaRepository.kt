package com.valtevio.android.data.repository

import com.valtevio.android.data.local.QuotaHistoryEntity

/**
 * Parameter order differs from the entity constructor, which takes the timestamp second.
 */
fun createQuotaHistoryRecord(endpointId: String, totalQuota: Double?, remainingQuota: Double?, dailyQuota: Double?, updatedAtEpochMillis: Long): QuotaHistoryEntity {
    return QuotaHistoryEntity(endpointId, updatedAtEpochMillis, totalQuota, remainingQuota, dailyQuota)
}
