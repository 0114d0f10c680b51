package com.talsano.myapplication

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class SpaceRoleCollector(
    private val svc: Ref.ObjectRef<DLTNForegroundService>,
    private val activity: MainActivity
) : FlowCollector<DLTNCallEngine.SpaceRole> {
    override suspend fun emit(value: DLTNCallEngine.SpaceRole) {
        // Roles are dropped while no space is active, and this throws if the service reference is
        // null.
        if (!svc.element!!.callEngine.spaceActive.value) return
        val roleStr = when (value) {
            DLTNCallEngine.SpaceRole.HOST -> "host"
            // SPEAKER reaches the web layer as "cohost".
            DLTNCallEngine.SpaceRole.SPEAKER -> "cohost"
            DLTNCallEngine.SpaceRole.LISTENER -> "listener"
        }
        activity.runOnUiThread {
            activity.callJs("onSpaceRoleChanged", roleStr)
        }
    }
}
