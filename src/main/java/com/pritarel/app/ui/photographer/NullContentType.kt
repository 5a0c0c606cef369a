package com.pritarel.app.ui.photographer

/** items() 的默认 contentType：始终为 null。 */
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Null for every item puts all items under one shared content type.
     */
    override fun invoke(v1: Any?): Nothing? {
        return null
    }
}
