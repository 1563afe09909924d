/*
 * Turns nullable quota, dollar and time values into display strings, and shows placeholder text
 * when a value is null.
 */
package com.valtevio.android.util

import java.text.DecimalFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object Formatting {
    private val quotaFormatter = DecimalFormat("#,##0.00")
    private val timestampFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm", Locale.CHINA)

    fun quota(value: Double?): String =
        value?.let { quotaFormatter.format(it) } ?: "--"

    fun currency(value: Double?): String =
        value?.let { "$${quotaFormatter.format(it)}" } ?: "--"

    /**
     * Epoch milliseconds are shown in the device's default time zone as month-day and 24-hour
     * time, for example 03-05 14:07.
     */
    fun time(value: Long?): String {
        if (value == null) return "未刷新"
        return Instant.ofEpochMilli(value)
            .atZone(ZoneId.systemDefault())
            .format(timestampFormatter)
    }
}
