package com.rennerex.bavua

/**
 * The offer the app makes on this device for this subscription: the held purchases read against
 * this account's [SubscriptionStatus].
 *
 *  - [Subscribe] — buy a plan.
 *  - [Change] — an accepted, unsuspended purchase of the plan's product is held: change it to the
 *    target base plan.
 *  - [None] — no offer, and why, by [Reason].
 */
sealed interface Offer {
  /** Free-trial terms of [plan] when the offer is a fresh subscription, else null. */
  fun freeTrialOf(plan: PlayPlan): FreeTrial? = plan.freeTrial.takeIf { this == Subscribe }

  /** True when the account itself rules out buying here: no plan needed, not yet available, or bought elsewhere. */
  val isRuledOutByAccount: Boolean
    get() = this is None && reason in setOf(
      Reason.NEEDS_NO_PLAN, Reason.NOT_YET_AVAILABLE, Reason.BOUGHT_ELSEWHERE
    )

  /** A fresh subscription to buy. */
  data object Subscribe : Offer

  /** A purchase to change from; [basePlanId] is the target base plan. */
  data class Change(val held: PlayPurchase, val basePlanId: String) : Offer

  /** No offer; [reason] says why. */
  data class None(val reason: Reason) : Offer

  /** Why no offer is made. */
  enum class Reason {
    /** No subscription status is known. */
    PLAN_UNKNOWN,
    /** Unlimited: no plan is needed. */
    NEEDS_NO_PLAN,
    /** The status has no billing id yet. */
    NOT_YET_AVAILABLE,
    /** Bought outside this app's Play billing. */
    BOUGHT_ELSEWHERE,
    /** A held purchase belongs to an account other than the signed-in one. */
    HELD_BY_ANOTHER_ACCOUNT,
    /** A held purchase isn't paid yet. */
    PAYMENT_PENDING,
    /** A held purchase has no claim yet, or its claim is deferred. */
    UNCONFIRMED,
    /** Purchases are held, but none can be changed to this plan. */
    NOT_THE_CURRENT_PLAN,
    /** A Play plan, but nothing is held on this device. */
    NOT_HELD_HERE,
    /** The held purchases aren't known. */
    HELD_UNKNOWN,
    /** The held purchases aren't known because Play is unavailable. */
    PLAY_UNAVAILABLE,
  }

  companion object {
    /**
     * A null status gives PLAN_UNKNOWN. A null held list means the held purchases are unknown,
     * while an empty list means nothing is held on this device.
     */
    fun of(
      status: SubscriptionStatus?,
      held: List<HeldPurchase>?,
      /** Play signalled unavailable — distinguishes that case when the held list is null. */
      playUnavailable: Boolean = false,
    ): Offer = when {
      // Check order matters: each guard assumes those above it already failed.
      // 1. No status yet.
      status == null -> None(Reason.PLAN_UNKNOWN)
      // 2. Unlimited needs no plan.
      status.isUnlimited -> None(Reason.NEEDS_NO_PLAN)
      // 3. No billing id yet.
      status.billingId == null -> None(Reason.NOT_YET_AVAILABLE)
      // 4. Bought elsewhere.
      status.isBoughtElsewhere -> None(Reason.BOUGHT_ELSEWHERE)
      // 5. Held purchases unknown: a non-Play plan can still be subscribed to.
      held == null -> when {
        !status.isPlayPlan -> Subscribe
        // playUnavailable is read only here, when held is null; once the list is known it has no
        // effect.
        playUnavailable -> None(Reason.PLAY_UNAVAILABLE)
        else -> None(Reason.HELD_UNKNOWN)
      }
      // 6. Held by another account.
      held.any { it.claim is Claim.BelongsToAnotherAccount } -> None(Reason.HELD_BY_ANOTHER_ACCOUNT)
      // 7. Payment not completed yet — wait for it to clear.
      held.any { !it.purchase.isPurchased } -> None(Reason.PAYMENT_PENDING)
      // 8. A held purchase without a claim, or with a deferred one, isn't confirmed yet.
      held.any { it.claim == null || it.claim == Claim.Deferred } ->
        None(Reason.UNCONFIRMED)
      // 9. A change needs an accepted, unsuspended purchase of this plan's product
      //    and a target interval.
      else -> {
        // With several matches, the first one in held is the purchase changed from.
        val current = held.firstOrNull {
          // isPlayPlan is checked inside the match, so for a non-Play plan nothing matches and any
          // held purchase yields NOT_THE_CURRENT_PLAN, not Subscribe.
          it.claim == Claim.Accepted && !it.purchase.isSuspended &&
            status.isPlayPlan && it.purchase.productId == status.productId
        }
        // A matching purchase without an interval can't be changed either; held is non-empty then,
        // so it falls to NOT_THE_CURRENT_PLAN.
        val interval = status.interval
        when {
          // The status interval is passed as the target basePlanId.
          current != null && interval != null -> Change(current.purchase, interval)
          // Purchases held, but none to change to this plan.
          held.isNotEmpty() -> None(Reason.NOT_THE_CURRENT_PLAN)
          // Reached only when held is empty.
          status.isPlayPlan -> None(Reason.NOT_HELD_HERE)
          // Plain subscribe.
          else -> Subscribe
        }
      }
    }
  }
}
