/*
 * Turns each store state from the upstream flow into its subscription status and emits it to the
 * collector, with no caching.
 */
package com.rennerex.bavua

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SubscriptionStatusFlow(
    private val upstream: Flow<StoreState>,
) : Flow<SubscriptionStatus?> {
    override suspend fun collect(collector: FlowCollector<SubscriptionStatus?>) {
        // Each call to collect starts a new upstream collection.
        upstream.collect(SubscriptionStatusMapCollector(collector))
    }
}
