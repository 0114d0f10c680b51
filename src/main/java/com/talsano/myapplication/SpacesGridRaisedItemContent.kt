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
    private val hostDelegate: State<String?>,
    private val raisedDelegate: State<Set<String>>,
    private val namesDelegate: State<Map<String, String>>,
    private val promoteTargetDelegate: MutableState<String?>
) {
    @Composable
    operator fun invoke(
      scope: LazyGridItemScope,
      index: Int
    ) {
        val pid = items[index]
        // The raised-hand marker is only shown to non-host viewers.
        PersonAvatar(pid, selfName, hostDelegate.value, false, false, false, (raisedDelegate.value.contains(pid) && !isHost), false, accent, textCol, surface, namesDelegate.value, {
            // Host status is read from the engine at click time, not the isHost captured at
            // construction; a non-host click does nothing.
            if (callEngine.isSpaceHost()) {
                // Writing this MutableState stores the tapped participant as the promote target.
                promoteTargetDelegate.value = pid
            }
        })
    }
}
