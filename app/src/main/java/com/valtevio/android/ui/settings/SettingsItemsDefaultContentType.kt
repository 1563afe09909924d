package com.valtevio.android.ui.settings

/**
 * Returns null for every item, so all items share one content type.
 */
object SettingsItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
