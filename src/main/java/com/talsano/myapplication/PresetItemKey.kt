/*
 * Turns a per-preset key function into an index-based one, and an out-of-range index throws.
 */
package com.talsano.myapplication

internal class PresetItemKey(
    private val key: (BgSoundPlayer.Preset) -> Any?,
    private val items: List<BgSoundPlayer.Preset>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
