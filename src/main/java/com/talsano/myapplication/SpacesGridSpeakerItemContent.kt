/*
 * Renders one speaker cell of a lazy grid by index. It looks up the id and works out host,
 * speaking and muted flags from shared Compose state. It then passes these flags and the click
 * handlers to PersonAvatar. Because invoke reads the State values, the cell recomposes when host,
 * talking, mutedSet or names change.
 */
package com.talsano.myapplication

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * One instance serves every index of the same items list.
 */
class SpacesGridSpeakerItemContent(
    private val items: List<String>,
    private val self: String, private val isSpeakerRole: Boolean,
    private val accent: Color, private val textCol: Color, private val surface: Color,
    private val callEngine: DLTNCallEngine,
    private val host: State<String?>, private val isHost: Boolean, private val talking: State<Set<String>>, private val muted: MutableState<Boolean>, private val mutedSet: State<Set<String>>,
    private val names: State<Map<String, String>>,
) {
 @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
            val id = items[index]
            val isSelf = id == self
            // When host is null, no cell is marked as the host cell.
            val isHostCell = id == host.value
            val isSpeaking = id in talking.value
            // Others are muted only if explicitly muted; self uses the muted flag while in the speaker role.
            val isMuted = if (isSelf) muted.value && isSpeakerRole else id in mutedSet.value
            // Force-mute is offered only when isHost is set, the cell is not self and the id is
            // not already in mutedSet; otherwise onMuteClick is null. onClick instead checks
            // callEngine.isSpaceHost() at click time.
            PersonAvatar(
                participantId = id,
                selfId = self,
                hostId = host.value,
                isHost = isHostCell,
                isSpeaking = isSpeaking,
                isMuted = isMuted,
                audienceDimmed = false,
                isSpeakerCell = true,
                accentColor = accent,
                textColor = textCol,
                cardColor = surface,
                names = names.value,
                onClick = {
                    // A non-host steps down themselves; the host can demote
                    // any other speaker except the host and themselves.
                    if (isSelf && !callEngine.isSpaceHost()) callEngine.stepDownInSpace()
                    else if (callEngine.isSpaceHost() && id != host.value && id != self) callEngine.demoteInSpace(id)
                },
                onMuteClick = if (isHost && !isSelf && id !in mutedSet.value)
                    ({ callEngine.forceMuteSpeaker(id) })
                else null,
            )
    }
}
