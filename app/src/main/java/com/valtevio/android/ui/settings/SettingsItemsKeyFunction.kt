/*
 * Maps a grid index to the key that the given function derives from that item.
 */
package com.valtevio.android.ui.settings

class SettingsItemsKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override operator fun invoke(p1: Int): Any? {
        return key.invoke(items[p1])
    }
}
