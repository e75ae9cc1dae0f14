package com.rennerex.bavua

/**
 * A free trial offer: its length and the offer token it is sold under.
 */
data class FreeTrial(
    val length: BillingPeriod,
    val offerToken: String,
)
