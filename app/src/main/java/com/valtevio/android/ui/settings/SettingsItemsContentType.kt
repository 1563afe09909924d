/*
 * Maps a grid index to its item's content type by applying the given function to that item.
 */
package com.valtevio.android.ui.settings

class SettingsItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override operator fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
