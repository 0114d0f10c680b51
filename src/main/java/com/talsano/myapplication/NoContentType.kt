package com.talsano.myapplication

// Default content type: every item has none.
object NoContentType : (String) -> Nothing? {
    /**
     * Nothing? return lets this fill any (String) -> Any? parameter.
     */
    override fun invoke(item: String): Nothing? = null
}
