/*
 * Plain JUnit tests cover the pure rules behind the store and the paywall, with no Android
 * runtime. PlayPlan.from must turn Play offers into plans, keeping base plans of the sold products
 * with one recurring phase and trials that drop to the base price. Offer.of must map a
 * subscription status, the held purchases and Play's availability to the offer the paywall shows,
 * and only a fresh subscription gets the trial. Further tests cover renewal text cases,
 * BillingPeriod.parse over valid and invalid ISO-like periods, and the replacement mode
 * Replacement.between picks by price per day.
 */
package com.rennerex.bavua

import com.rennerex.bavua.FakePlay.Companion.phase
import com.rennerex.bavua.Offer.Reason
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the store and the paywall rest on. */
class StoreRulesTest {
    /**
     * A recurring €5 monthly phase, priced in micros: 5_000_000 is €5.
     */
    private val month = phase("€5", 5_000_000, "P1M")
    /**
     * Two free weeks under the offer token that PlayPlan.from is expected to build for the pro
     * monthly trial.
     */
    private val trial = FreeTrial(BillingPeriod(2, PeriodUnit.WEEK), "pro-monthly-trial")
    private val monthly =
        PlayPlan("pro", "monthly", "Pro", "pro-monthly", "€5", 5_000_000, BillingPeriod(1, PeriodUnit.MONTH), trial)
    /**
     * Has no trial, so the last PlayPlan argument is left at its default.
     */
    private val yearly =
        PlayPlan("pro", "yearly", "Pro", "pro-yearly", "€50", 50_000_000, BillingPeriod(1, PeriodUnit.YEAR))

    @Test
    fun plansAreBasePlansWithOneRecurringPhaseAndATrialThatDropsToTheBasePrice() {
        // The display name is the product with its first letter capitalised, and the token joins
        // product, base plan and offer id, leaving out a null id.
        fun offer(product: String, base: String, id: String?, vararg phases: PricePhase) = PlayOffer(
            product, product.replaceFirstChar(Char::titlecase), base, id,
            listOfNotNull(product, base, id).joinToString("-"), phases.toList(),
        )
        // Non-recurring, with two cycles of one week.
        val freeWeeks = phase("Free", 0, "P1W", recurs = false, cycles = 2)
        val offers = listOf(
            offer("pro", "yearly", null, phase("€50", 50_000_000, "P1Y")),
            offer("pro", "monthly", "intro", phase("€1", 1_000_000, "P1M", recurs = false), month), // paid: no trial
            offer("pro", "monthly", "other", freeWeeks, phase("€6", 6_000_000, "P1M")), // drops to another price
            offer("pro", "monthly", null, month),
            offer("pro", "monthly", "trial", freeWeeks, month),
            offer("pro", "weekly", null, phase("€2", 2_000_000, "P1W")), // not a base plan sold here
            offer("business", "monthly", "trial", freeWeeks, month), // no base plan
            offer("business", "yearly", null, freeWeeks, month), // two phases
            offer("ultra", "monthly", null, month), // not a product sold here
        )
        // Of the nine offers, only pro monthly with its trial and pro yearly survive, with monthly
        // first although yearly came first in the input.
        assertEquals(listOf(monthly, yearly), PlayPlan.from(offers))
        // A base plan whose only phase does not recur gives no plan.
        assertEquals(emptyList<PlayPlan>(), PlayPlan.from(listOf(offer("pro", "monthly", null, month.copy(recurs = false)))))
    }

    @Test
    fun offerOfEachCase() {
        // A free status that has a billing id.
        val free = SubscriptionStatus("free", isActive = false, billingId = "b")
        val play = free.copy(source = "google", productId = "pro", interval = "monthly")
        val bought = PlayPurchase("t", "pro", isPurchased = true)
        fun held(claim: Claim?, purchase: PlayPurchase = bought) = listOf(HeldPurchase(purchase, claim))
        val cases = listOf(
            Offer.of(null, null) to Offer.None(Reason.PLAN_UNKNOWN),
            Offer.of(free.copy(isUnlimited = true), null) to Offer.None(Reason.NEEDS_NO_PLAN),
            Offer.of(free.copy(billingId = null), null) to Offer.None(Reason.NOT_YET_AVAILABLE),
            Offer.of(free.copy(source = "stripe"), emptyList()) to Offer.None(Reason.BOUGHT_ELSEWHERE),
            Offer.of(free, null, playUnavailable = true) to Offer.Subscribe,
            Offer.of(play, null, playUnavailable = true) to Offer.None(Reason.PLAY_UNAVAILABLE),
            Offer.of(play, null) to Offer.None(Reason.HELD_UNKNOWN),
            Offer.of(play, held(Claim.BelongsToAnotherAccount("m"))) to Offer.None(Reason.HELD_BY_ANOTHER_ACCOUNT),
            Offer.of(play, held(null, bought.copy(isPurchased = false))) to Offer.None(Reason.PAYMENT_PENDING),
            Offer.of(play, held(null)) to Offer.None(Reason.UNCONFIRMED),
            Offer.of(play, held(Claim.Deferred)) to Offer.None(Reason.UNCONFIRMED),
            Offer.of(play, held(Claim.Accepted)) to Offer.Change(bought, "monthly"),
            Offer.of(play, held(Claim.Accepted, bought.copy(isSuspended = true))) to Offer.None(Reason.NOT_THE_CURRENT_PLAN),
            Offer.of(play.copy(productId = "business"), held(Claim.Accepted)) to Offer.None(Reason.NOT_THE_CURRENT_PLAN),
            Offer.of(play, emptyList()) to Offer.None(Reason.NOT_HELD_HERE),
            Offer.of(free, emptyList()) to Offer.Subscribe,
        )
        // The index in the message names the case that failed.
        cases.forEachIndexed { i, (got, want) -> assertEquals("case $i", want, got) }
        // Only a fresh subscription gets the trial.
        val offers = listOf(Offer.Subscribe, Offer.Change(bought, "yearly"))
        // The trial applies to Subscribe, while Change gives none.
        assertEquals(listOf(trial, null), offers.map { it.freeTrialOf(monthly) })
    }

    @Test
    fun renewalOfEachCase() {
        // Fixed instants keep the expected renewal values exact.
        val now = Instant.parse("2026-01-10T00:00:00Z")
        val end = Instant.parse("2026-02-01T00:00:00Z")
        val active = SubscriptionStatus("pro", isActive = true, currentPeriodEnd = end)
        // In order, the cases are: a trial ending at now, no period end, an inactive plan, a grace
        // period without renewal, renewal off, renewal due at now, renewal on, and renewal unset.
        assertEquals(
            listOf(PlanRenewal.TrialEnds(now), null, null, PlanRenewal.PaymentRetried(end), PlanRenewal.Ends(end),
                PlanRenewal.BeingRenewed, PlanRenewal.Renews(end), PlanRenewal.ActiveUntil(end)),
            listOf(
                active.copy(isActive = false, currentPeriodEnd = null, isInTrial = true, trialEndsAt = now),
                active.copy(currentPeriodEnd = null),
                active.copy(isActive = false),
                active.copy(inGracePeriod = true, autoRenew = false),
                active.copy(autoRenew = false),
                active.copy(autoRenew = true, currentPeriodEnd = now),
                active.copy(autoRenew = true),
                active,
            ).map { it.renewal(now) },
        )
    }

    @Test
    fun billingPeriodParse() {
        // P12M stays twelve months rather than becoming one year; zero, leading zeros, lowercase,
        // fractions, time parts, overflow and the final input all give null.
        assertEquals(
            listOf(BillingPeriod(3, PeriodUnit.DAY), BillingPeriod(2, PeriodUnit.WEEK), BillingPeriod(12, PeriodUnit.MONTH),
                BillingPeriod(1, PeriodUnit.YEAR)) + List(7) { null },
            listOf("P3D", "P2W", "P12M", "P1Y", "P0D", "P01W", "p1m", "P1.5M", "PT1H", "P99999999999D", "")
                .map(BillingPeriod::parse),
        )
    }

    @Test
    fun replacementByPricePerDay() {
        // At €70 a year, yearly becomes dearer per day than €5 a month.
        val dearer = yearly.copy(priceMicros = 70_000_000)
        // €60 per twelve months is €5 a month, the same price per day.
        val same = yearly.copy(priceMicros = 60_000_000, period = BillingPeriod(12, PeriodUnit.MONTH))
        val onSale = listOf(monthly, yearly)
        // Dearer gives CHARGE_PRORATED_PRICE, cheaper gives DEFERRED and equal gives
        // WITHOUT_PRORATION; with no plans on sale to compare against, the result is
        // CHARGE_FULL_PRICE.
        assertEquals(
            listOf(Replacement.CHARGE_PRORATED_PRICE, Replacement.DEFERRED, Replacement.WITHOUT_PRORATION,
                Replacement.CHARGE_FULL_PRICE),
            listOf(dearer to onSale, yearly to onSale, same to onSale, dearer to emptyList()).map { (plan, plans) ->
                Replacement.between("pro", "monthly", plan, plans)
            },
        )
    }
}
