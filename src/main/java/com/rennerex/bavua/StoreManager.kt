package com.rennerex.bavua

import android.app.Activity
import kotlin.math.min
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the store state in step with Play and the subscription backend.
 *
 * Nothing is kept between passes: every pass re-reads what Play is holding,
 * submits the purchases to the backend and publishes the result in [state].
 */
class StoreManager(
    private val play: PlayStoreClient,
    private val backend: SubscriptionBackend,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : PlayStoreClient.Listener {

    /** What gets shown. */
    private val _state = MutableStateFlow(StoreState())
    val state: StateFlow<StoreState> = _state.asStateFlow()

    private val syncing = Mutex()

    /** Conflated: a request made while a pass runs becomes exactly one more pass. */
    private val syncRequests = Channel<Unit>(Channel.CONFLATED)

    /**
     * Settled refusals, keyed by purchase token. Redelivery gets the same
     * answer without another round trip; cleared when the account changes.
     */
    private val refused = HashMap<String, Claim>()

    /** Bumped on every account change; a pass that started under another value gives up. */
    private var accountChanges = 0

    /** True only while a query we asked for is in flight. */
    private var askingPlay = false

    /** True when the last query to Play got an answer. */
    private var playAnswered = false

    private var retry: Job? = null

    /** Connects to Play and starts running requested passes. */
    fun start() {
        // A request made by a listener callback before the loop below starts is kept by the
        // conflated channel.
        play.start(this)
        // Passes run one after another and are never cancelled halfway.
        scope.launch { for (request in syncRequests) sync() }
    }

    /** Asks for a settling pass. Passes coalesce; at most one more happens after a burst. */
    fun syncSoon() {
        syncRequests.trySend(Unit)
    }

    /** Reconciles once and returns what was just seen, for the caller's follow-up messages. */
    suspend fun sync(delivered: List<PlayPurchase> = emptyList()): Synced {
        // The mutex is not reentrant, so nothing called inside this block may call sync() again;
        // retryLater only launches a new coroutine.
        return syncing.withLock {
            if (!backend.isLoggedIn) {
                forgetAccount()
                return Synced(null, null)
            }
            val account = accountChanges
            var subscription = readSubscription()
            if (account != accountChanges) return Synced(null, null)

            // Marks the query as running so onConnected does not queue another pass.
            askingPlay = true
            // The finally clears the flag even when the query throws, so onConnected is not
            // blocked for good.
            val purchases = try {
                play.purchases()
            } finally {
                askingPlay = false
            }
            val fetched = purchases.getOrNull()
            val playFailure = (purchases.exceptionOrNull() as? PlayStoreException)?.failure
            // Only a real answer from Play counts; a failed query lets the next onConnected ask
            // again.
            playAnswered = fetched != null
            val playDown = playFailure == PlayFailure.UNAVAILABLE

            // distinctBy keeps the first copy of a token, so a delivered purchase wins over Play's
            // copy of the same token.
            val seen = (delivered + fetched.orEmpty()).distinctBy { it.purchaseToken }
            // Decided before claiming: any purchase not already refused may
            // change the subscription.
            val unclaimed = seen.any { it.isPurchased && it.purchaseToken !in refused }
            // Each purchased token is submitted in turn; pending purchases get no claim.
            val held = seen.map { purchase ->
                HeldPurchase(purchase, if (purchase.isPurchased) claim(purchase) else null)
            }
            // Submitting a purchase can change the backend's subscription, so the status read
            // before claiming may be stale.
            if (unclaimed) {
                subscription = readSubscription()
            }
            // The account may have changed while awaiting above.
            if (account != accountChanges) return Synced(null, null)
            _state.update { state ->
                state.copy(
                    // Without an answer from Play or delivered purchases, keep what is shown.
                    held = if (fetched != null || delivered.isNotEmpty()) held else state.held,
                    playUnavailable = playDown,
                )
            }
            if (held.any { it.claim == Claim.Deferred }) retryLater()
            // Delivered purchases alone do not count as Play's answer, so held stays null here and
            // restored() reports PlayUnreachable.
            Synced(if (fetched != null) held else null, subscription)
        }
    }

    private suspend fun readSubscription(): SubscriptionStatus? {
        val account = accountChanges
        val result = withContext(io) { backend.getSubscriptionStatus() }
        // A result that arrives after an account change is dropped unpublished; the caller's own
        // account check then ends the pass.
        if (account != accountChanges) return null
        result.onSuccess { status -> _state.update { it.copy(subscription = status) } }
        // An auth failure means the account is gone, so its state is reset.
        if (result.exceptionOrNull() is AuthException) forgetAccount()
        return result.getOrNull()
    }

    /** The account behind this state is gone: everything but the catalog is reset. */
    fun forgetAccount() {
        // Bumping the counter makes any pass or claim already awaiting discard its result.
        accountChanges++
        refused.clear()
        retry?.cancel()
        // Only the catalog survives the reset.
        _state.update { StoreState(plans = it.plans) }
    }

    /** Asks, in order: what the subscription is, then what the store sells. */
    fun preparePaywall() {
        _state.update { it.copy(plans = Plans.Loading, purchasing = null, notice = null) }
        scope.launch {
            sync()
            // Without an offer there is no catalog to load.
            if (_state.value.offer is Offer.None) {
                _state.update { it.copy(plans = Plans.NotLoaded) }
            } else {
                loadPlans()
            }
        }
    }

    /** Fills in the catalog if it is missing; never downgrades a result already shown. */
    fun loadMissingPlans() {
        val state = _state.value
        // Loading, Loaded and Failed are left alone; only NotLoaded is filled in.
        if (state.plans != Plans.NotLoaded || state.offer is Offer.None) return
        _state.update { it.copy(plans = Plans.Loading) }
        scope.launch { loadPlans() }
    }

    private suspend fun loadPlans() {
        // A failure that is not a PlayStoreException is shown as OTHER.
        val loaded = play.offers(PLAY_PRODUCT_IDS).fold(
            onSuccess = { Plans.Loaded(PlayPlan.from(it)) },
            onFailure = { Plans.Failed((it as? PlayStoreException)?.failure ?: PlayFailure.OTHER) },
        )
        _state.update { it.copy(plans = loaded) }
    }

    fun purchase(activity: Activity, plan: PlayPlan) {
        if (_state.value.isBusy) return
        // The offer at tap time is kept so the sheet is not opened for an offer that has changed
        // since.
        val shown = _state.value.offer
        _state.update { it.copy(purchasing = plan, notice = null) }
        scope.launch {
            val started = openPurchaseSheet(activity, plan, shown)
            // When the flow did start, purchasing stays set until onPurchasesUpdated clears it.
            if (!started) _state.update { it.copy(purchasing = null) }
        }
    }

    /**
     * Re-reads the subscription before opening the sheet instead of using
     * what is displayed.
     *
     * @return true when the purchase flow started, false when `purchasing`
     *   must be cleared.
     */
    private suspend fun openPurchaseSheet(activity: Activity, plan: PlayPlan, shown: Offer): Boolean {
        val synced = sync()
        // Without Play's answer or a billing id nothing can be started.
        val account = synced.subscription?.billingId
        if (synced.held == null || account == null) return couldNotStart()

        // The offer may have changed while this one waited.
        val offer = _state.value.offer
        if (offer != shown) return false
        if (offer is Offer.None) return false

        val replacing = when (offer) {
            Offer.Subscribe -> null
            is Offer.Change -> {
                // Same plan, same base: not a change.
                if (plan.productId == offer.held.productId && plan.basePlanId == offer.basePlanId) return false
                // Without a loaded catalog the replacement mode is chosen from an empty list.
                val onSale = (_state.value.plans as? Plans.Loaded)?.plans ?: emptyList()
                ReplacedPurchase(
                    purchaseToken = offer.held.purchaseToken,
                    oldProductId = offer.held.productId,
                    mode = Replacement.between(offer.held.productId, offer.basePlanId, plan, onSale),
                )
            }
        }

        // The free trial's offer is used when the plan has one.
        val trial = offer.freeTrialOf(plan)
        val offerToken = trial?.offerToken ?: plan.offerToken
        val launched = play.launchPurchase(activity, plan, offerToken, account, replacing)
        val failure = (launched.exceptionOrNull() as? PlayStoreException)?.failure
        // A failed launch always returns false; the && only decides whether a notice is set, so
        // CANCELLED returns false with no notice and any other failure goes through couldNotStart.
        return launched.isSuccess ||
            // A cancelled launch shows no notice.
            (failure != PlayFailure.CANCELLED && couldNotStart())
    }

    /**
     * Returns false so it can end a Boolean expression.
     */
    private fun couldNotStart(): Boolean {
        _state.update { it.copy(notice = StoreNotice.CouldNotStart) }
        return false
    }

    fun restore() {
        if (_state.value.isBusy) return
        _state.update { it.copy(isRestoring = true, notice = null) }
        scope.launch {
            val synced = sync()
            _state.update { it.copy(isRestoring = false, notice = restored(synced)) }
        }
    }

    /**
     * Reads the pass the way the user asked it: subscription first, because
     * a user with a plan has nothing to restore. A closed query is not an
     * answer and never becomes "nothing to restore".
     */
    internal fun restored(synced: Synced): StoreNotice? {
        val held = synced.held ?: return StoreNotice.PlayUnreachable
        val subscription = synced.subscription
        return when {
            subscription?.isPlayPlan == true -> StoreNotice.PlanActive
            held.isEmpty() -> StoreNotice.NothingToRestore
            else -> unsettled(held)
        }
    }

    /** What is still open among [held]: pending payment, a refusal, or an unconfirmed claim. */
    private fun unsettled(held: List<HeldPurchase>): StoreNotice? {
        val claims = held.map { it.claim }
        // Only the first refusal's message is shown.
        val refusal = claims.firstNotNullOfOrNull { claim ->
            (claim as? Claim.Rejected)?.message ?: (claim as? Claim.BelongsToAnotherAccount)?.message
        }
        return when {
            // Order matters: a pending payment is reported before a refusal, and a refusal before
            // an unconfirmed claim.
            held.any { !it.purchase.isPurchased } -> StoreNotice.PaymentPending
            refusal != null -> StoreNotice.Refused(refusal)
            Claim.Deferred in claims -> StoreNotice.Unconfirmed
            else -> null
        }
    }

    override fun onConnected() {
        // Sync once Play connects, unless it already answered or a query is running.
        if (!playAnswered && !askingPlay) syncSoon()
    }

    override fun onSubscriptionChanged() = syncSoon()

    override fun onPurchasesUpdated(result: Result<List<PlayPurchase>>) {
        // Read before launching, so the plan is the one being bought when Play reported back.
        val plan = _state.value.purchasing
        scope.launch {
            val failure = (result.exceptionOrNull() as? PlayStoreException)?.failure
            val notice = when {
                result.isSuccess -> purchased(result.getOrThrow(), plan)
                // Closing the sheet is not a mistake worth reporting.
                failure == PlayFailure.CANCELLED -> null
                // Play already holds the purchase: report it like a restore.
                failure == PlayFailure.ALREADY_OWNED -> restored(sync())
                else -> StoreNotice.PlayFailed
            }
            _state.update { it.copy(purchasing = null, notice = notice) }
        }
    }

    /**
     * A purchase just finished; reports what the backend recorded for it.
     *
     * @param plan what was being bought; null when no purchase was in progress.
     */
    private suspend fun purchased(purchases: List<PlayPurchase>, plan: PlayPlan?): StoreNotice? {
        // Passing the delivered purchases gets them claimed even when Play's own query fails.
        val synced = sync(delivered = purchases)
        // A shown catalog is refreshed after the purchase.
        if (_state.value.plans is Plans.Loaded) loadPlans()

        // Only the purchases of this transaction.
        val tokens = purchases.map { it.purchaseToken }
        // This reads the held list just published by that pass and keeps only this transaction's
        // tokens.
        val bought = _state.value.held.orEmpty().filter { it.purchase.purchaseToken in tokens }
        unsettled(bought)?.let { return it }

        return when {
            synced.subscription == null -> StoreNotice.Unconfirmed
            plan == null -> if (synced.subscription.isPlayPlan) StoreNotice.PlanActive else null
            synced.subscription.isPlayPlan &&
                synced.subscription.productId == plan.productId &&
                synced.subscription.interval == plan.basePlanId -> StoreNotice.Subscribed(plan.name)

            else -> StoreNotice.ChangeRecorded(plan.name)
        }
    }

    fun showPlayMessages(activity: Activity) = play.showMessages(activity)

    /** Submits a purchase to the backend; settled refusals are answered from [refused]. */
    private suspend fun claim(purchase: PlayPurchase): Claim {
        // A cached refusal is returned without a backend call.
        refused[purchase.purchaseToken]?.let { return it }
        val account = accountChanges
        val result = withContext(io) {
            backend.submitGooglePurchase(purchase.purchaseToken, purchase.productId)
        }
        val claim = Claim.of(result)
        // Only refusals are final, and they are kept only for the account that got them.
        val stable = claim is Claim.Rejected || claim is Claim.BelongsToAnotherAccount
        if (stable && account == accountChanges) refused[purchase.purchaseToken] = claim
        return claim
    }

    /** Backed-off, and alive only as long as something is left unconfirmed. */
    private fun retryLater() {
        // At most one retry loop runs at a time.
        if (retry?.isActive == true) return
        retry = scope.launch {
            var wait = RETRY_DELAY_MS
            // Logging out ends the loop.
            while (backend.isLoggedIn) {
                delay(wait)
                val result = sync()
                // A pass that could not read Play has null held and counts as still unsettled, so
                // the loop keeps going.
                if (result.held?.none { it.claim == Claim.Deferred } == true) {
                    _state.update { if (it.notice == StoreNotice.Unconfirmed) it.copy(notice = null) else it }
                    return@launch
                }
                // With 30 s and a 600 s cap, the waits run 30, 60, 120, 240, 480, then 600 s every
                // time after.
                wait = min(wait * 2, RETRY_DELAY_MAX_MS)
            }
        }
    }

    /**
     * What one pass found. [held] is null when Play could not be read —
     * distinct from "read, and held nothing".
     */
    data class Synced(val held: List<HeldPurchase>?, val subscription: SubscriptionStatus?)

    private companion object {
        /** Delay before the first retry. */
        const val RETRY_DELAY_MS = 30_000L

        /** Longest delay between retries. */
        const val RETRY_DELAY_MAX_MS = 600_000L
    }
}
