package com.rennerex.bavua

/** How a plan change is charged when it replaces the held plan. */
enum class Replacement {
    /** Upgrades now, charging the difference for the rest of the period. */
    CHARGE_PRORATED_PRICE,

    /** Starts the new plan now at its full price. */
    CHARGE_FULL_PRICE,

    /** Changes now at the same price per day; the renewal date stays. */
    WITHOUT_PRORATION,

    /** Takes effect at the next renewal. */
    DEFERRED;

    companion object {
        /**
         * The mode for changing from the held plan ([oldProductId], [basePlanId]) to [plan], read
         * by price per day against the held plan in [onSale]. A held plan that is not on sale
         * (no catalog loaded, say) is charged in full.
         */
        fun between(oldProductId: String, basePlanId: String, plan: PlayPlan, onSale: List<PlayPlan>): Replacement {
            val held = onSale.firstOrNull { it.productId == oldProductId && it.basePlanId == basePlanId }
                ?: return CHARGE_FULL_PRICE
            return when {
                plan.pricePerDay > held.pricePerDay -> CHARGE_PRORATED_PRICE
                plan.pricePerDay < held.pricePerDay -> DEFERRED
                else -> WITHOUT_PRORATION
            }
        }
    }
}
