/*
 * Defines the Room table that holds the latest quota figures per endpoint, with at most one row
 * per endpointId.
 */
package com.valtevio.android.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Numeric quotas may be null, text fields default to empty, and the update timestamp must always
 * be supplied.
 */
@Entity(tableName = "quota_snapshot")
data class QuotaSnapshotEntity(
    @PrimaryKey
    val endpointId: String,
    val endpointName: String,
    val totalQuota: Double?,
    val remainingQuota: Double?,
    val dailyQuota: Double?,
    val quotaSource: String = "LOCAL_TOKEN",
    val isUnlimited: Boolean = false,
    val rawQuotaUnit: String = "",
    val totalQuotaText: String = "",
    val remainingQuotaText: String = "",
    val dailyQuotaText: String = "",
    val updatedAtEpochMillis: Long,
)
