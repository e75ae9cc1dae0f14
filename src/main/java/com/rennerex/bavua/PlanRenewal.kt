package com.rennerex.bavua

import java.time.Instant

/** How a subscription's plan stands toward renewal. */
sealed interface PlanRenewal {
    /** Renews on [on]. */
    data class Renews(val on: Instant) : PlanRenewal
    /** The trial ends on [on]. */
    data class TrialEnds(val on: Instant) : PlanRenewal
    /** Cancelled, ending on [on]. */
    data class Ends(val on: Instant) : PlanRenewal
    /** Active until [until]. */
    data class ActiveUntil(val until: Instant) : PlanRenewal
    /** Renewal in progress. */
    data object BeingRenewed : PlanRenewal
    /** Payment is being retried; access runs until [until]. */
    data class PaymentRetried(val until: Instant) : PlanRenewal
}
