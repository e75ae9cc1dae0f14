package com.rennerex.bavua

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each known subscription status on to the activity; null statuses are skipped.
 */
internal class PlanReadCollector(private val activity: MainActivity) :
    FlowCollector<SubscriptionStatus?> {
    override suspend fun emit(status: SubscriptionStatus?) {
        // Null emissions are dropped here, so onPlanRead only ever receives a non-null status.
        status?.let { activity.onPlanRead(it) }
    }
}
