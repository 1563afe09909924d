package com.valtevio.android.ui.settings

/**
 * Returns null for every item, so no custom key is given.
 */
object SettingsItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
