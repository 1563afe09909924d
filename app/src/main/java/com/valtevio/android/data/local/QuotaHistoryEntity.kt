/*
 * Describes one quota_history row: an endpoint's total, remaining and daily quota, each possibly
 * null, at one timestamp, keyed by both.
 */
package com.valtevio.android.data.local

import androidx.room.Entity

@Entity(
    tableName = "quota_history",
    primaryKeys = ["endpointId", "timestampEpochMillis"],
)
data class QuotaHistoryEntity(
    val endpointId: String,
    val timestampEpochMillis: Long,
    val totalQuota: Double?,
    val remainingQuota: Double?,
    val dailyQuota: Double?,
)
