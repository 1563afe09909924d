/*
 * Holds quota figures, with null for unknown values.
 */
package com.valtevio.android.data.network

data class NewApiConsoleQuota(
    val totalQuota: Double?,
    val remainingQuota: Double?,
    val usedQuota: Double?,
    val isUnlimited: Boolean
)
