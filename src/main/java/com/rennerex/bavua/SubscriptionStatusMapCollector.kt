package com.rennerex.bavua

import kotlinx.coroutines.flow.FlowCollector

/** Maps each store state to its subscription and forwards it downstream. */
internal class SubscriptionStatusMapCollector(
    private val downstream: FlowCollector<SubscriptionStatus?>,
) : FlowCollector<StoreState> {
    override suspend fun emit(value: StoreState) {
        // The subscription may be null; it is forwarded as is, without filtering.
        downstream.emit(value.subscription)
    }
}
