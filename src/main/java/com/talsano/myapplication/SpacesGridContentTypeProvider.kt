/*
 * Turns an item-based content-type lambda into an index-based one by looking up items[index].
 */
package com.talsano.myapplication

class SpacesGridContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
