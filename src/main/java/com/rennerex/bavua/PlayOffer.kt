package com.rennerex.bavua

/** One buyable offer to get: a base plan's pricing, possibly with a free trial in front. */
data class PlayOffer(
    val productId: String,
    val productName: String,
    val basePlanId: String,
    /** null for the base plan only, a named offer when it carries a free trial */
    val offerId: String?,
    val offerToken: String,
    /** the trial phase first when there is one, then the base price */
    val phases: List<PricePhase>,
)
