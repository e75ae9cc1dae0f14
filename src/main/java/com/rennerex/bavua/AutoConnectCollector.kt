package com.rennerex.bavua

import kotlinx.coroutines.flow.FlowCollector

/**
 * Tries to auto-connect as soon as any host has been discovered.
 */
internal class AutoConnectCollector(private val activity: MainActivity) :
    FlowCollector<List<NetworkDiscovery.DiscoveredHost>> {
    override suspend fun emit(hosts: List<NetworkDiscovery.DiscoveredHost>) {
        // Empty lists are ignored; each non-empty emission calls autoConnectIfIdle again.
        if (hosts.isNotEmpty()) { activity.autoConnectIfIdle() }
    }
}
