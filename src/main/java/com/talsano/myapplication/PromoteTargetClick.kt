package com.talsano.myapplication

import androidx.compose.runtime.MutableState

// Only the host may pick someone to promote.
internal class PromoteTargetClick(
    private val callEngine: DLTNCallEngine,
    private val id: String,
    private val promoteTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clicks from non-hosts do nothing. This only records the target and does not promote.
        if (callEngine.isSpaceHost()) promoteTarget.value = id
    }
}
