package com.talsano.myapplication

/**
 * Key function that returns null for every item, whatever it is.
 */
object SpacesGridNullKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
