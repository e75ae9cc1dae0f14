package com.rennerex.bavua

import android.app.Activity

/** The Play Store billing surface, behind an interface. */
interface PlayStoreClient {
    fun start(listener: Listener)
    /**
     * Failures come back inside the Result rather than being thrown.
     */
    suspend fun offers(productIds: List<String>): Result<List<PlayOffer>>
    suspend fun purchases(): Result<List<PlayPurchase>>

    /** Shows Play's own in-app messages. */
    fun showMessages(activity: Activity)
    /** Opens Play's purchase sheet. */
    fun launchPurchase(activity: Activity, plan: PlayPlan, offerToken: String, billingId: String, replacing: ReplacedPurchase?): Result<Unit>

    interface Listener {
        fun onConnected()
        /** What Play delivered after a purchase sheet: the purchases, or why it failed. */
        fun onPurchasesUpdated(result: Result<List<PlayPurchase>>)
        fun onSubscriptionChanged()
    }
}
