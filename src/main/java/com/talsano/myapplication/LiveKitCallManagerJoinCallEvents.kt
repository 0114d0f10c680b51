/*
 * Feeds each room event to a RoomEventCollector, suspending while collection runs.
 */
package com.talsano.myapplication

import io.livekit.android.room.Room

suspend fun LiveKitCallManager.onJoinCallEvents(room: Room) { room.events.events.collect(RoomEventCollector(this, room)) }
