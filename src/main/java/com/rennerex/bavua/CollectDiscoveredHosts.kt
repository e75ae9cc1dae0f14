package com.rennerex.bavua

/**
 * Watches the hosts found by network discovery; never returns.
 */
internal suspend fun MainActivity.collectDiscoveredHosts() {
    // Suspends until hosts completes; cancel the calling coroutine to stop watching.
    networkDiscovery.hosts.collect(AutoConnectCollector(this))
}
