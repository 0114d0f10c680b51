package com.talsano.myapplication

// Default content type: every item has none.
object NoKey2 : (String) -> Nothing? {
    /**
     * Nothing? return lets this fill any (String) -> Any? parameter.
     */
    override fun invoke(item: String): Nothing? = null
}
