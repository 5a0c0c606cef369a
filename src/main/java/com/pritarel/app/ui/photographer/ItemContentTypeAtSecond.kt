/*
 * Returns the content type of the item stored at a given index.
 */
package com.pritarel.app.ui.photographer

class ItemContentTypeAtSecond(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
