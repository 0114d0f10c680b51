package com.talsano.myapplication

/**
 * Returns null for every preset, so no custom item key is supplied.
 */
internal object PresetItemDefaultKey : (Any?) -> Any? {
    override fun invoke(preset: Any?): Any? = null
}
