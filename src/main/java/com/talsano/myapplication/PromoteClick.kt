/*
 * Click action asking the call engine to promote this id.
 */
package com.talsano.myapplication

internal class PromoteClick(
    private val callEngine: DLTNCallEngine,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        callEngine.promoteInSpace(id)
    }
}
