/*
 * Collects error strings from a flow and shows each one as a short toast, with the text produced
 * by spaceErrorMessage.
 */
package com.talsano.myapplication

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

internal class SpaceErrorToaster(
    private val ctx: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Toast.makeText(ctx, spaceErrorMessage(value), Toast.LENGTH_SHORT).show()
    }
}
