package com.rennerex.bavua

/**
 * The subscription products in Play Console, in the order plans are listed. A product missing
 * here is simply not a buyable plan.
 */
val PLAY_PRODUCT_IDS = listOf("pro", "business")
/**
 * Only these base plans become plans; any other base plan ID is dropped.
 */
internal val BASE_PLAN_IDS = listOf("monthly", "yearly")

/** A buyable subscription plan with its Play Console identity. */
data class PlayPlan(
    val productId: String,
    val basePlanId: String,
    val name: String,
    val offerToken: String,
    /** display string from Play */
    val price: String,
    val priceMicros: Long,
    val period: BillingPeriod,
    /** null when this plan offers no trial; never carries a paid offer */
    val freeTrial: FreeTrial? = null,
) {
    // In micros per day, not currency units: 12_000_000 micros over a 30-day period gives
    // 400_000.0.
    val pricePerDay: Double get() = priceMicros.toDouble() / period.days

    companion object {
        /** Every buyable plan among the offers, ordered by product, then by period length. */
        fun from(offers: List<PlayOffer>): List<PlayPlan> =
            offers
                .groupBy { it.productId to it.basePlanId }
                .mapNotNull { (_, waysToBuy) -> plan(waysToBuy) }
                .sortedWith(compareBy({ PLAY_PRODUCT_IDS.indexOf(it.productId) }, { it.period.days }))

        private fun plan(waysToBuy: List<PlayOffer>): PlayPlan? {
            val basePlan = waysToBuy.firstOrNull { it.offerId == null } ?: return null // no base plan, not buyable
            if (basePlan.productId !in PLAY_PRODUCT_IDS || basePlan.basePlanId !in BASE_PLAN_IDS) return null
            // A base plan must recur at one single price.
            val phase = basePlan.phases.singleOrNull()?.takeIf { it.recurs } ?: return null
            val period = BillingPeriod.parse(phase.billingPeriod) ?: return null
            // The first offer that qualifies as a free trial is used; paid offers never attach.
            return PlayPlan(basePlan.productId, basePlan.basePlanId, basePlan.productName, basePlan.offerToken,
                phase.formattedPrice, phase.priceMicros, period,
                waysToBuy.firstNotNullOfOrNull { offer ->
                    freeTrial(offer, phase)?.let { FreeTrial(it, offer.offerToken) }
                })
        }

        /** This offer's trial length, when it carries one, read against the price it drops to. */
        private fun freeTrial(offer: PlayOffer, regular: PricePhase): BillingPeriod? {
            offer.offerId ?: return null
            if (offer.phases.size != 2) return null // one free phase ahead of the regular one
            val (free, then) = offer.phases
            // Data-class equality, so the trial must drop to exactly the base phase, formatted
            // price included.
            if (free.priceMicros != 0L || free.recurs || then != regular) return null
            val period = BillingPeriod.parse(free.billingPeriod) ?: return null
            // Cycles below one still count as one period; a one-week free phase with 2 cycles
            // gives two weeks.
            return period.times(maxOf(free.cycles, 1))
        }
    }
}
