package com.rennerex.bavua

import java.time.Instant

/**
 * The bank's current word on a plan — what it *currently grants*.
 */
data class SubscriptionStatus(
	val effectiveTier: String,
	val isActive: Boolean,
	/** True when this account's grants are uncapped. */
	val isUnlimited: Boolean = false,
	val isInTrial: Boolean = false,
	val trialEndsAt: Instant? = null,
	val currentPeriodEnd: Instant? = null,
	val billingId: String? = null,

	/** Who bills the plan; "google" for Google Play. See [isPlayPlan]. */
	val source: String? = null,

	/** False when the plan ends at period end rather than renewing. */
	val autoRenew: Boolean? = null,
	val productId: String? = null,
	val interval: String? = null,
	val manageUrl: String? = null,
	val inGracePeriod: Boolean = false
)
{
	/** True when Google Play bills the plan. */
	val isPlayPlan: Boolean
		get() = source == SOURCE_GOOGLE_PLAY

	/** True when the plan has a billing source other than Google Play. */
	val isBoughtElsewhere: Boolean
		get() = source != null && !isPlayPlan

	/**
	 * What the plan will do next. Null when it is neither in a trial with an end date nor
	 * active with a period end.
	 */
	fun renewal(now: Instant): PlanRenewal?
	{
		// A trial with an end date wins even for an inactive plan without a period end.
		if (isInTrial && trialEndsAt != null) return PlanRenewal.TrialEnds(trialEndsAt)

		val end = currentPeriodEnd ?: return null
		// Inactive non-trial plans get no renewal, even with a period end.
		if (!isActive) return null

		return when
		{
			// Grace period comes before autoRenew: a retried payment is reported even when renewal
			// is off.
			inGracePeriod   -> PlanRenewal.PaymentRetried(end)
			autoRenew == false -> PlanRenewal.Ends(end)

			// Period end already passed while the plan is still active: the renewal is pending.
			!end.isAfter(now) -> PlanRenewal.BeingRenewed

			autoRenew == true -> PlanRenewal.Renews(end)

			// autoRenew unknown: only say when the plan runs out.
			else -> PlanRenewal.ActiveUntil(end)
		}
	}

	private companion object
	{
		// Matched exactly; any other value, including other casing, counts as bought elsewhere.
		const val SOURCE_GOOGLE_PLAY = "google"
	}
}
