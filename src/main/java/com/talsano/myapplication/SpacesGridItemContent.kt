/*
 * Renders one grid cell for the participant id at the given index as a PersonAvatar. On each
 * composition it reads the current host and display-name map from the shared State holders.
 * Tapping the avatar asks the call engine to focus that peer.
 */
package com.talsano.myapplication

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

class SpacesGridItemContent(
    private val items: List<String>,
    private val selfName: String,
    private val accent: Color,
    private val textCol: Color,
    private val surface: Color,
    private val callEngine: DLTNCallEngine,
    private val host: State<String?>,
    private val names: State<Map<String, String>>
) {
    @Composable
    operator fun invoke(
      scope: LazyGridItemScope,
      index: Int
    ) {
        val pid = items[index]
        PersonAvatar(pid, selfName, host.value, false, false, false, true, false, accent, textCol, surface, names.value, {
            callEngine.focusPeer(pid)
        })
    }
}
