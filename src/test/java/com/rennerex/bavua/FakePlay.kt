package com.rennerex.bavua

import android.app.Activity

/** A Play double for tests: it sells [offers], holds [held], and records the sheets it was asked to open. */
class FakePlay(var offers: List<PlayOffer> = emptyList(), var held: List<PlayPurchase> = emptyList()) : PlayStoreClient {
    lateinit var listener: PlayStoreClient.Listener
    val launched = mutableListOf<List<Any?>>()

    override fun start(listener: PlayStoreClient.Listener) {
        this.listener = listener
        listener.onConnected()
    }

    override suspend fun offers(productIds: List<String>) = Result.success(offers.filter { it.productId in productIds })
    override suspend fun purchases() = Result.success(held)
    override fun showMessages(activity: Activity) {}

    override fun launchPurchase(
        activity: Activity, plan: PlayPlan, offerToken: String, billingId: String, replacing: ReplacedPurchase?,
    ): Result<Unit> {
        launched += listOf(plan.basePlanId, offerToken, billingId, replacing)
        return Result.success(Unit)
    }

    companion object {
        fun phase(price: String, micros: Long, period: String, recurs: Boolean = true, cycles: Int = 0) =
            PricePhase(price, micros, period, cycles, recurs)

        /** A base plan and its offers: each offer is (offerId, phases before the base phase). */
        fun product(id: String, name: String, base: String, main: PricePhase, vararg extra: Pair<String, List<PricePhase>>) =
            listOf(PlayOffer(id, name, base, null, "$id-$base", listOf(main))) +
                extra.map { (offer, first) -> PlayOffer(id, name, base, offer, "$id-$base-$offer", first + main) }
    }
}
