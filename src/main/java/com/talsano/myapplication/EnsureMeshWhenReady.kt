package com.talsano.myapplication

import kotlinx.coroutines.delay

// Polls for the running service a few times, starting the mesh once it is available.
internal suspend fun ensureMeshWhenReady() {
        // At most five checks, 400 ms apart; gives up silently after about 2 s.
        repeat(5) {
            DLTNForegroundService.instance?.let { svc ->
                svc.ensureMeshStarted()
                return
            }
            delay(400)
        }
    }
