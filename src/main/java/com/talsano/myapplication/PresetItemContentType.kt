/*
 * Turns a per-preset content-type function into an index-based one by looking the index up in
 * items.
 */
package com.talsano.myapplication

internal class PresetItemContentType(
    private val contentType: (BgSoundPlayer.Preset) -> Any?,
    private val items: List<BgSoundPlayer.Preset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
