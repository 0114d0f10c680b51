/*
 * Maps an index to its item's content type through the items list.
 */
package com.talsano.myapplication

class ContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
