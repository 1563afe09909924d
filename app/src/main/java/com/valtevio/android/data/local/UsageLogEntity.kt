/*
 * Defines the Room table of usage records for each endpoint.
 */
package com.valtevio.android.data.local

import androidx.room.Entity

/**
 * With this composite key, a recordId can repeat across endpoints but only once within an
 * endpoint.
 */
@Entity(
    tableName = "usage_log",
    primaryKeys = ["endpointId", "recordId"],
)
data class UsageLogEntity(
    val endpointId: String,
    val recordId: String,
    val timestampEpochMillis: Long?,
    val amount: Double?,
    val amountText: String,
    val modelName: String,
    val rawTimeText: String,
)
