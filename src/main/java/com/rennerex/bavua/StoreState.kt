package com.rennerex.bavua

/**
 * Everything the subscription screen needs in order to be drawn — [offer] is derived from the
 * subscription and held purchases, [isBusy] while a purchase or restore is running.
 */
data class StoreState(
	/** null until the subscription status is known. */
	val subscription: SubscriptionStatus? = null,

	/** null while undecided. */
	val held: List<HeldPurchase>? = null,

	val playUnavailable: Boolean = false,
	val plans: Plans = Plans.NotLoaded,
	val purchasing: PlayPlan? = null,
	val isRestoring: Boolean = false,
	val notice: StoreNotice? = null
)
{
	/**
	 * Recomputed on every read, so it always matches subscription, held and playUnavailable after
	 * copy().
	 */
	val offer: Offer
		get() = Offer.of(subscription, held, playUnavailable)

	/**
	 * True while either a purchase or a restore runs.
	 */
	val isBusy: Boolean
		get() = purchasing != null || isRestoring
}
