/*
 * Turns an item-based key lambda into an index-based one by looking up items[index].
 */
package com.talsano.myapplication

class SpacesGridKeyProvider(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
