package com.talsano.myapplication

/**
 * Returns null for every preset: no content type.
 */
internal object PresetItemNoContentType : (Any?) -> Any? {
    override fun invoke(preset: Any?): Any? = null
}
