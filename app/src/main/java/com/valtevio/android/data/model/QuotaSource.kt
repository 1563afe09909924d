/*
 * Names the two origins a quota reading can come from.
 */
package com.valtevio.android.data.model

enum class QuotaSource {
    LOCAL_TOKEN,
    NEW_API_CONSOLE
}
