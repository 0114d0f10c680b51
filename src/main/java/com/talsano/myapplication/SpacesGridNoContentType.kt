package com.talsano.myapplication

/**
 * Content type function that returns null for every item, whatever it is.
 */
object SpacesGridNoContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
