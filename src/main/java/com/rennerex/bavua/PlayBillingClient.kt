package com.rennerex.bavua

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams.ReplacementMode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.lang.ref.WeakReference

/**
 * [PlayStoreClient] backed by Google Play Billing.
 *
 * Requests made before the connection is up wait for it, and one made against a
 * [PlayFailure.UNAVAILABLE] just refused is refused again at once, so nothing spends its wait
 * going nowhere.
 */
class PlayBillingClient(context: Context) : PlayStoreClient {

    /**
     * The application context keeps the client from holding an activity.
     */
    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .enableAutoServiceReconnection()
        .build()

    private var listener: PlayStoreClient.Listener? = null

    /** Play's details from the last offer query, by product id. */
    @Volatile
    private var productDetails: Map<String, ProductDetails> = emptyMap()

    @Volatile
    private var connected = false

    /** The last connection attempt, kept until it completes so concurrent callers share it. */
    private var connecting: CompletableDeferred<BillingResult>? = null

    /** Why Play last refused, so a caller is not sent round to be refused again. */
    @Volatile
    private var connectionFailure: PlayStoreException? = null

    /** When Play last refused, to know whether the refusal above is still fresh. */
    @Volatile
    private var connectionFailedAtMs: Long = 0

    /** An activity waiting for the connection before showing its messages. */
    private var awaitingMessages: WeakReference<Activity>? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun start(listener: PlayStoreClient.Listener) {
        this.listener = listener
        connect()
    }

    /** Opens the connection, or joins the attempt already under way. */
    private fun connect(): CompletableDeferred<BillingResult> {
        // A finished attempt is never rejoined, so a call after a refusal or a disconnect starts a
        // fresh startConnection; only one still in flight is shared.
        connecting?.takeIf { !it.isCompleted }?.let { return it }

        val attempt = CompletableDeferred<BillingResult>()
        // Stored before startConnection so a caller arriving while this attempt is under way joins
        // it instead of opening a second one.
        connecting = attempt

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    connectionFailure = null

                    // Posted so onConnected, the listener and awaitingMessages are used on the
                    // main thread.
                    mainHandler.post { onConnected() }
                } else {
                    connected = false
                    connectionFailure = failure(result)
                    connectionFailedAtMs = SystemClock.elapsedRealtime()
                }

                // Completed only after the flags and connectionFailure are set, so a caller
                // resuming from await reads the outcome of this attempt, not an earlier one.
                attempt.complete(result)
            }

            // Only the flag is cleared; the next request through notConnected opens a new attempt.
            override fun onBillingServiceDisconnected() {
                connected = false
            }
        })
        return attempt
    }

    private fun onConnected() {
        listener?.onConnected()

        // Messages asked for before the connection was up are shown now.
        awaitingMessages?.get()?.let { showMessages(it) }
        // Cleared whether or not the activity was still alive, so messages are shown once per
        // wait.
        awaitingMessages = null
    }

    /**
     * Opens the connection if it is not open, and says why not if it cannot be opened: an
     * [PlayFailure.UNAVAILABLE] refusal Play answered within the last [UNAVAILABLE_FOR_MS] is
     * returned at once rather than waited for again.
     */
    private suspend fun notConnected(): PlayStoreException? {
        if (connected) return null

        val refused = connectionFailure
        // Example: refused at 100_000 ms, asked at 106_000 ms gives 6_000 < 10_000, so the refusal
        // is returned at once; asked at 111_000 ms, a new attempt is made.
        val refusedJustNow = SystemClock.elapsedRealtime() - connectionFailedAtMs < UNAVAILABLE_FOR_MS

        // Only UNAVAILABLE is cached; any other refusal is tried again on every request.
        if (refused?.failure == PlayFailure.UNAVAILABLE && refusedJustNow) return refused

        // The timeout cancels only this caller's wait, not the attempt: it stays in connecting,
        // and the next request joins it rather than starting over.
        val result = withTimeoutOrNull(CONNECTION_WAIT_MS) { connect().await() }

        return when {
            result == null -> PlayStoreException(PlayFailure.OTHER, "Play has not answered yet")
            result.responseCode != BillingClient.BillingResponseCode.OK ->
                connectionFailure ?: PlayStoreException(PlayFailure.OTHER, describe(result))

            else -> null
        }
    }

    override suspend fun offers(productIds: List<String>): Result<List<PlayOffer>> {
        notConnected()?.let { return Result.failure(it) }

        // Every id is asked for as a subscription.
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                productIds.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            )
            .build()

        // The async call cannot be cancelled, but its result can be thrown away: a caller that
        // has given up must not be handed the answer at all.
        val (result, queried) = suspendCancellableCoroutine<Pair<BillingResult, QueryProductDetailsResult>> { continuation ->
            client.queryProductDetailsAsync(params) { result, queried ->
                if (continuation.isActive) continuation.resume(result to queried)
            }
        }

        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            return Result.failure(failure(result))
        }

        queried.unfetchedProductList.forEach { unfetched ->
            Log.i(TAG, "Play does not sell '${unfetched.productId}' here (status ${unfetched.statusCode})")
        }

        val details = queried.productDetailsList
        // Replaced whole, so a product missing from the latest query loses its details and cannot
        // be launched until it is queried again.
        productDetails = details.associateBy { it.productId }

        return Result.success(details.flatMap { it.toOffers() })
    }

    override suspend fun purchases(): Result<List<PlayPurchase>> {
        notConnected()?.let { return Result.failure(it) }

        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)

        // Suspended subscriptions are asked for too where Play supports it.
        val suspended = client.isFeatureSupported(BillingClient.FeatureType.INCLUDE_SUSPENDED_SUBSCRIPTIONS)
        if (suspended.responseCode == BillingClient.BillingResponseCode.OK) {
            params.includeSuspendedSubscriptions(true)
        }

        val (result, found) = suspendCancellableCoroutine<Pair<BillingResult, List<Purchase>>> { continuation ->
            client.queryPurchasesAsync(params.build()) { result, found ->
                if (continuation.isActive) continuation.resume(result to found)
            }
        }

        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            return Result.failure(failure(result))
        }

        return Result.success(found.map { it.toPurchase() })
    }

    override fun launchPurchase(
        activity: Activity,
        plan: PlayPlan,
        offerToken: String,
        billingId: String,
        replacing: ReplacedPurchase?,
    ): Result<Unit> {
        // Checked first so a gone activity is reported as CANCELLED rather than as a connection or
        // product failure.
        if (activity.isFinishing || activity.isDestroyed) {
            return Result.failure(
                PlayStoreException(PlayFailure.CANCELLED, "The activity has gone")
            )
        }
        // Does not wait for the connection as the suspending requests do; it fails at once
        // instead.
        if (!connected) {
            return Result.failure(PlayStoreException(PlayFailure.OTHER, "No connection to Play"))
        }

        // Present only for products returned by an earlier offers() call.
        val details = productDetails[plan.productId]
            ?: return Result.failure(
                PlayStoreException(PlayFailure.OTHER, "No product details for '${plan.productId}'")
            )

        // Play throws on parameters it will not take; that is reported as a failure.
        val params = try {
            client.launchBillingFlow(
                activity,
                flowParams(details, offerToken, billingId, replacing)
            )
        } catch (error: IllegalArgumentException) {
            Log.e(TAG, "Play would not take the purchase parameters", error)
            return Result.failure(PlayStoreException(PlayFailure.OTHER, error.message))
        }

        // OK means only that the flow was shown; the purchase itself arrives through
        // onPurchasesUpdated.
        if (params.responseCode != BillingClient.BillingResponseCode.OK) {
            return Result.failure(failure(params))
        }
        return Result.success(Unit)
    }

    private fun flowParams(
        details: ProductDetails,
        offerToken: String,
        billingId: String,
        replacing: ReplacedPurchase?,
    ): BillingFlowParams {
        val product = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(offerToken)

        val params = BillingFlowParams.newBuilder().setObfuscatedAccountId(billingId)

        // A replacement sets both the old product on the product params and the old purchase token
        // on the update params.
        if (replacing != null) {
            product.setSubscriptionProductReplacementParams(
                BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams
                    .newBuilder()
                    .setOldProductId(replacing.oldProductId)
                    .setReplacementMode(replacing.mode.toPlayMode())
                    .build()
            )
            params.setSubscriptionUpdateParams(
                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(replacing.purchaseToken)
                    .build()
            )
        }

        return params.setProductDetailsParamsList(listOf(product.build())).build()
    }

    /** Play's replacement mode for [Replacement]. */
    private fun Replacement.toPlayMode(): Int = when (this) {
        Replacement.CHARGE_PRORATED_PRICE -> ReplacementMode.CHARGE_PRORATED_PRICE
        Replacement.CHARGE_FULL_PRICE -> ReplacementMode.CHARGE_FULL_PRICE
        Replacement.WITHOUT_PRORATION -> ReplacementMode.WITHOUT_PRORATION
        Replacement.DEFERRED -> ReplacementMode.DEFERRED
    }

    /** Shows Play's in-app messages over the activity, a turn after the call. */
    override fun showMessages(activity: Activity) {
        // Posted so the check and the request run after the current turn of the activity's main
        // loop.
        activity.window.decorView.post { showMessagesOver(activity) }
    }

    private fun showMessagesOver(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return

        // Messages arrive only over a live connection, so one shown before the first connect
        // would see nothing and know nothing. The connect callback shows them instead.
        if (!connected) {
            // Only the latest waiting activity is kept, and weakly, so a closed activity is not
            // held and is skipped when the connection comes up.
            awaitingMessages = WeakReference(activity)
            return
        }

        val params = InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
            .build()

        client.showInAppMessages(activity, params) { result ->
            if (result.responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                // The listener is told on the main thread.
                mainHandler.post { listener?.onSubscriptionChanged() }
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // An OK answer with no list is reported as an empty list, not a failure.
        val update = if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            Result.success(purchases.orEmpty().map { it.toPurchase() })
        } else {
            Result.failure<List<PlayPurchase>>(failure(result))
        }

        // The listener is always told on the main thread.
        mainHandler.post { listener?.onPurchasesUpdated(update) }
    }

    /**
     * A product with no subscription offers gives no offers; one product may give several, one per
     * offer that is not an installment plan.
     */
    private fun ProductDetails.toOffers(): List<PlayOffer> =
        (subscriptionOfferDetails ?: emptyList())
            // Installment plans are left out.
            .filter { it.installmentPlanDetails == null }
            .map { offer ->
                PlayOffer(
                    productId = productId,
                    productName = name.ifEmpty { productId },
                    basePlanId = offer.basePlanId,
                    offerId = offer.offerId,
                    offerToken = offer.offerToken,
                    phases = offer.pricingPhases.pricingPhaseList.map { phase ->
                        PricePhase(
                            formattedPrice = phase.formattedPrice,
                            priceMicros = phase.priceAmountMicros,
                            billingPeriod = phase.billingPeriod,
                            cycles = phase.billingCycleCount,
                            recurs = phase.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING,
                        )
                    },
                )
            }

    private fun Purchase.toPurchase() =
        PlayPurchase(
            purchaseToken = purchaseToken,
            productId = products.firstOrNull().orEmpty(),
            isPurchased = purchaseState == Purchase.PurchaseState.PURCHASED,
            isSuspended = isSuspended,
        )

    private fun failure(result: BillingResult): PlayStoreException {
        Log.w(TAG, "Play answered ${describe(result)}")

        // Codes not listed here, including network and service errors, all become OTHER.
        val error = when (result.responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> PlayFailure.UNAVAILABLE

            BillingClient.BillingResponseCode.USER_CANCELED -> PlayFailure.CANCELLED

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> PlayFailure.ALREADY_OWNED

            else -> PlayFailure.OTHER
        }
        return PlayStoreException(error, describe(result))
    }

    private fun describe(result: BillingResult): String =
        "${result.responseCode} (${result.debugMessage})"

    private companion object {
        const val TAG = "PlayBillingClient"

        /** How long a request waits for the connection. */
        const val CONNECTION_WAIT_MS = 5_000L

        /** How long a refused connection is taken as still true. */
        const val UNAVAILABLE_FOR_MS = 10_000L
    }
}
