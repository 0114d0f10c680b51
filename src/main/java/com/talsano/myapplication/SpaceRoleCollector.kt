/*
 * Collects call-engine role changes and passes each role's name to the page's onSpaceRoleChanged
 * on the UI thread. spaceActive is read on each emission, so a role that arrives before a space
 * starts is lost, not queued.
 */
package com.talsano.myapplication

import kotlinx.coroutines.flow.FlowCollector

class SpaceRoleCollector(
    private val svc: DLTNForegroundService,
    private val activity: MainActivity
) : FlowCollector<DLTNCallEngine.SpaceRole> {
    override suspend fun emit(value: DLTNCallEngine.SpaceRole) {
        // Roles are dropped while no space is active.
        if (!svc.callEngine.spaceActive.value) return
        val roleStr = when (value) {
            DLTNCallEngine.SpaceRole.HOST -> "host"
            // SPEAKER reaches the page as cohost.
            DLTNCallEngine.SpaceRole.SPEAKER -> "cohost"
            DLTNCallEngine.SpaceRole.LISTENER -> "listener"
        }
        activity.runOnUiThread {
            activity.callJs("onSpaceRoleChanged", roleStr)
        }
    }
}
