/*
 * Turns a prover discovery result into config and UI updates: a found prover sets the aggregator
 * address, is logged and is reported to JavaScript, while null logs a hint and reports an empty
 * result.
 */
package com.talsano.myapplication

fun applyProverDiscovery(activity: MainActivity, prover: ProverDiscovery.ProverAddress?) {
    if (prover != null) {
        // Only a LAN_DIRECT path keeps the prover's own IP; any other path stores and reports the
        // fixed relay host, though the log still shows prover.ip.
        val ip = if (prover.path == ProverDiscovery.DiscoveryPath.LAN_DIRECT) prover.ip else ProverDiscovery.RELAY_HOST
        val path = prover.path.name
        activity.configManager.setAggregatorIp(if (prover.path == ProverDiscovery.DiscoveryPath.LAN_DIRECT) "$ip:${prover.port}" else ip)
        activity.sendToLog("[DISCOVERY] Prover found: ${prover.ip}:${prover.port} via $path [${prover.nodeId}]")
        activity.callJs("onProverDiscovered", ip, prover.port, path, prover.nodeId)
    } else {
        activity.sendToLog(">>> [DISCOVERY] No prover found on LAN. Enter IP manually or use relay.")
        // Null IP, port 0, path "NONE" and an empty node id together signal that no prover was
        // found.
        activity.callJs("onProverDiscovered", null, 0, "NONE", "")
    }
}
