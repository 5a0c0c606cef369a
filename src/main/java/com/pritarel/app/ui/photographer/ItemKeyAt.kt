/*
 * Maps a list index to the key of that item.
 */
package com.pritarel.app.ui.photographer

class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
