/*
 * Renders one cell of a participant grid as a PersonAvatar, passing in the current host, the
 * display names, and whether this id is in the raised set. Tapping the avatar changes nothing on
 * screen directly. It only writes the id into the shared promoteTarget state, and only when the
 * call engine reports this device as the space host.
 */
package com.talsano.myapplication

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

class SpacesGridRaisedItemContent(
    private val items: List<String>,
    private val selfName: String,
    private val isHost: Boolean,
    private val accent: Color,
    private val textCol: Color,
    private val surface: Color,
    private val callEngine: DLTNCallEngine,
    private val host: State<String?>,
    private val raised: State<Set<String>>,
    private val names: State<Map<String, String>>,
    private val promoteTarget: MutableState<String?>
) {
    @Composable
    operator fun invoke(
      scope: LazyGridItemScope,
      index: Int
    ) {
        val pid = items[index]
        // The raised-hand marker is only shown to non-host viewers.
        PersonAvatar(pid, selfName, host.value, false, false, false, (raised.value.contains(pid) && !isHost), false, accent, textCol, surface, names.value, {
            // Host status is asked of the engine at tap time rather than taken from the isHost
            // constructor flag; for a non-host, the tap does nothing.
            if (callEngine.isSpaceHost()) {
                promoteTarget.value = pid
            }
        })
    }
}
