package com.rennerex.bavua

/** One phase of a subscription price. */
data class PricePhase(
    val formattedPrice: String,
    val priceMicros: Long,
    /** The billing period string; for a trial, its cycles multiply it. */
    val billingPeriod: String,
    val cycles: Int,
    val recurs: Boolean,
)
