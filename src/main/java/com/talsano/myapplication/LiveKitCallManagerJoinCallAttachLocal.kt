/*
 * Runs the manager's attachLocal step as part of joining a call.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.onJoinCallAttachLocal() { attachLocal() }
