/*
 * Draws a subscription purchase screen purely from the store's state. onCreate finds the views,
 * wires the buttons, asks the store to prepare the paywall, then collects store.state while the
 * activity is started. Each emission runs show and then asks the store to load missing plans. show
 * turns the state into at most one message, the retry and restore buttons, a purchase notice and
 * the tier cards built by showTiers and planRow. The remaining helpers map billing periods,
 * refusal reasons and notices to string resources, and the account e-mail is fetched on its own
 * background thread.
 */
package com.rennerex.bavua

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BulletSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.launch

/**
 * The purchase screen.
 *
 * Lists the plans on sale grouped by tier, and hands purchases and restores to the store;
 * this only draws what the store's state says.
 */
class PaywallActivity : AppCompatActivity() {

    /**
     * These views are lateinit and assigned only in onCreate, so show must not run before onCreate
     * has found them.
     */
    private lateinit var accountText: TextView
    private lateinit var noticeText: TextView
    private lateinit var progress: View
    private lateinit var messageText: TextView
    private lateinit var tryAgainButton: MaterialButton
    private lateinit var tiers: ViewGroup
    private lateinit var termsText: View
    private lateinit var restoreButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)

        accountText = findViewById(R.id.paywallAccount)
        noticeText = findViewById(R.id.paywallNotice)
        progress = findViewById(R.id.paywallProgress)
        messageText = findViewById(R.id.paywallMessage)
        tryAgainButton = findViewById(R.id.btnTryAgain)
        tiers = findViewById(R.id.paywallTiers)
        termsText = findViewById(R.id.paywallTerms)
        restoreButton = findViewById(R.id.btnRestore)

        // Both buttons only finish the activity; they make no store call.
        findViewById<MaterialButton>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnNotNow).setOnClickListener { finish() }
        // Neither click touches the views directly; the screen changes only when show runs on a
        // later state.
        tryAgainButton.setOnClickListener { store.preparePaywall() }
        restoreButton.setOnClickListener { store.restore() }

        findViewById<TextView>(R.id.paywallLinks).apply {
            // paywall_links is formatted with the terms and privacy URLs as its two arguments,
            // then parsed as HTML into link spans, which the LinkMovementMethod below makes
            // tappable.
            text = HtmlCompat.fromHtml(
                getString(
                    R.string.paywall_links,
                    getString(R.string.url_terms),
                    getString(R.string.url_privacy),
                ),
                HtmlCompat.FROM_HTML_MODE_COMPACT,
            )
            movementMethod = LinkMovementMethod.getInstance()
        }

        // A rebuilt activity asks again only while no subscription is known yet.
        if (savedInstanceState == null || store.state.value.subscription == null) {
            store.preparePaywall()
        }
        // Runs on every creation, including after recreation, so the profile is fetched again each
        // time.
        showAccount()

        lifecycleScope.launch {
            // Collection stops when the activity stops and starts again when it restarts, so views
            // are never updated while the screen is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                store.state.collect { state ->
                    show(state)
                    // Called after every emission rather than once, so the store receives repeated
                    // requests.
                    store.loadMissingPlans()
                }
            }
        }
    }

    // Once the screen has been shown, every return to the front asks the store to sync.
    private var shownBefore = false

    override fun onStart() {
        super.onStart()
        // The first onStart follows onCreate, which has already prepared the paywall, so it only
        // sets the flag; the flag is not saved, so a recreated activity skips its first sync too.
        if (shownBefore) store.syncSoon()
        shownBefore = true
    }

    // Shows the signed-in account's e-mail once the profile has loaded.
    private fun showAccount() {
        // getProfile is called synchronously, so it runs on a plain thread; a failed result
        // becomes a null e-mail.
        val client = ApiClient(this)
        Thread {
            val email = client.getProfile().getOrNull()?.email
            runOnUiThread {
                // The thread can finish after the activity is gone, hence the isDestroyed check; a
                // null or empty e-mail leaves accountText untouched.
                if (!isDestroyed && !email.isNullOrEmpty()) {
                    accountText.text = getString(R.string.paywall_account, email)
                    accountText.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    fun show(state: StoreState) {
        val loading = state.plans == Plans.Loading
        val refusal = (state.offer as? Offer.None)?.reason
        val failure = (state.plans as? Plans.Failed)?.failure

        val purchasable = (state.plans as? Plans.Loaded)?.plans ?: emptyList()

        // Precedence: loading shows nothing, a refusal beats a lookup failure, UNAVAILABLE gets
        // the billing message, any other failure a generic one, and a loaded but empty list gets
        // none-on-sale.
        val message = when {
            loading -> null
            refusal != null -> getString(refusalText(refusal))
            failure == PlayFailure.UNAVAILABLE -> getString(R.string.paywall_billing_unavailable)
            failure != null -> getString(R.string.paywall_plans_unavailable)
            state.plans is Plans.Loaded && purchasable.isEmpty() -> getString(R.string.paywall_none_on_sale)
            else -> null
        }

        progress.visibility = if (loading) View.VISIBLE else View.GONE
        messageText.text = message
        messageText.visibility = if (message != null) View.VISIBLE else View.GONE
        // Nothing can be bought here at all, versus a lookup that may succeed on retry.
        val stuck = refusal == Offer.Reason.PLAY_UNAVAILABLE ||
            refusal == null && failure == PlayFailure.UNAVAILABLE
        // Example: refusal HELD_UNKNOWN shows the unreachable text with Try again and Restore both
        // visible; refusal PLAY_UNAVAILABLE counts as stuck, so both buttons are hidden.
        val maybeFixed = refusal == Offer.Reason.PLAN_UNKNOWN ||
            refusal == Offer.Reason.HELD_UNKNOWN ||
            refusal == null && failure == PlayFailure.OTHER
        tryAgainButton.visibility = if (loading || !maybeFixed) View.GONE else View.VISIBLE

        // While the store is busy, Restore stays visible but is disabled.
        restoreButton.visibility = if (loading || stuck) View.GONE else View.VISIBLE
        restoreButton.isEnabled = !state.isBusy

        // The last purchase's result, unless the message already says it.
        val note = state.notice?.let(::noticeText)?.takeIf { it != message }
        noticeText.text = note
        noticeText.visibility = if (note != null) View.VISIBLE else View.GONE
        // A null notice counts as no failure, so the text falls back to colorOnSurface.
        noticeText.setTextColor(
            MaterialColors.getColor(
                noticeText,
                if (isFailure(state.notice)) {
                    androidx.appcompat.R.attr.colorError
                } else {
                    com.google.android.material.R.attr.colorOnSurface
                },
            ),
        )

        // A refusal hides every plan even when plans loaded, leaving the message alone on screen.
        val forSale = if (loading || refusal != null) emptyList() else purchasable
        showTiers(forSale, state)

        // The terms only show alongside something to buy.
        termsText.visibility = if (forSale.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Tiers as headings, their plans as rows beneath.
     */
    private fun showTiers(plans: List<PlayPlan>, state: StoreState) {
        // Cards are rebuilt from scratch on each state; the LinkedHashMap keeps tiers in the order
        // their first plan appears, and a tier takes its heading from that first plan's name.
        tiers.removeAllViews()
        val byTier = LinkedHashMap<String, MutableList<PlayPlan>>()
        for (plan in plans) {
            byTier.getOrPut(plan.productId) { mutableListOf() }.add(plan)
        }
        for ((productId, sellable) in byTier) {
            val card = layoutInflater.inflate(R.layout.item_paywall_tier, tiers, false)
            card.findViewById<TextView>(R.id.tierName).text = sellable.first().name

            // Described once per tier, as a bulleted list.
            val features = card.findViewById<TextView>(R.id.tierFeatures)
            // An id without features yields an empty builder, so the features view is hidden.
            features.text = bulleted(featuresOf(productId))
            features.visibility = if (features.text.isEmpty()) View.GONE else View.VISIBLE

            val rows = card.findViewById<ViewGroup>(R.id.tierPlans)
            for (plan in sellable) rows.addView(planRow(plan, rows, state))
            tiers.addView(card)
        }
    }

    private fun planRow(plan: PlayPlan, parent: ViewGroup, state: StoreState): View {
        val row = layoutInflater.inflate(R.layout.item_paywall_plan, parent, false)
        // length gives the plural form for the period's count, so the per-interval and renewal
        // texts follow the count.
        val interval = getString(R.string.paywall_per, length(plan.period))
        row.findViewById<TextView>(R.id.planPeriod).text = name(plan.period)
        row.findViewById<TextView>(R.id.planPrice).text = plan.price
        row.findViewById<TextView>(R.id.planPer).text = interval
        row.findViewById<TextView>(R.id.planRenewal).text = getString(R.string.paywall_renews, length(plan.period))

        // A free trial, when the offer has one for this plan, and what is charged after it.
        val trial = state.offer.freeTrialOf(plan)
        if (trial != null) {
            row.findViewById<TextView>(R.id.planTrial).apply {
                text = getString(R.string.paywall_trial, duration(trial.length), plan.price, interval)
                visibility = View.VISIBLE
            }
        }

        val change = state.offer as? Offer.Change
        // A row is the held plan only when both productId and basePlanId match; it then shows the
        // current marker and gets no buy button.
        val current = change != null && change.held.productId == plan.productId && change.basePlanId == plan.basePlanId
        if (current) {
            row.findViewById<View>(R.id.planCurrent).visibility = View.VISIBLE
        } else {
            row.findViewById<MaterialButton>(R.id.btnBuy).apply {
                setText(
                    when {
                        // This plan's purchase is in progress.
                        state.purchasing == plan -> R.string.account_working
                        change != null -> R.string.switch_plan
                        else -> R.string.subscribe
                    },
                )
                // Every buy button is disabled while the store is busy, so a second purchase
                // cannot start from here.
                isEnabled = !state.isBusy
                // Inside apply, this is the button, so the activity must be named explicitly
                // before it is passed to purchase.
                val activity = this@PaywallActivity
                setOnClickListener { store.purchase(activity, plan) }
                visibility = View.VISIBLE
            }
        }
        return row
    }

    private fun bulleted(lines: Array<String>): CharSequence {
        val gap = resources.getDimensionPixelSize(R.dimen.paywall_bullet_gap)
        val out = SpannableStringBuilder()
        for (line in lines) {
            // A newline is added only between lines, never after the last; each line gets its own
            // BulletSpan, with the gap in pixels, and SPAN_EXCLUSIVE_EXCLUSIVE keeps later
            // appended text out of the span.
            if (out.isNotEmpty()) out.append("\n")
            out.append(line, BulletSpan(gap), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    /**
     * Only the ids pro and business have feature lists; any other product shows none.
     */
    private fun featuresOf(productId: String): Array<String> = when (productId) {
        "pro" -> resources.getStringArray(R.array.paywall_features_pro)
        "business" -> resources.getStringArray(R.array.paywall_features_business)
        else -> emptyArray()
    }

    // ── Period naming ───────────────────────────────────────────────────

    /**
     * What we call a period: "Monthly" and "Yearly" for single months and years,
     * otherwise the length spelled out.
     */
    private fun name(period: BillingPeriod): String = when {
        // Example: count 1 MONTH gives plan_monthly; count 3 MONTH falls to paywall_every with the
        // months plural for 3.
        period.count == 1 && period.unit == PeriodUnit.MONTH -> getString(R.string.plan_monthly)
        period.count == 1 && period.unit == PeriodUnit.YEAR -> getString(R.string.plan_yearly)
        else -> getString(R.string.paywall_every, length(period))
    }

    private fun length(period: BillingPeriod): String =
        quantity(period, R.plurals.period_days, R.plurals.period_weeks, R.plurals.period_months, R.plurals.period_years)

    private fun duration(period: BillingPeriod): String =
        quantity(period, R.plurals.duration_days, R.plurals.duration_weeks, R.plurals.duration_months, R.plurals.duration_years)

    /**
     * The when has no else, so it must cover every PeriodUnit.
     */
    private fun quantity(period: BillingPeriod, day: Int, week: Int, month: Int, year: Int): String {
        val words = when (period.unit) {
            PeriodUnit.DAY -> day
            PeriodUnit.WEEK -> week
            PeriodUnit.MONTH -> month
            PeriodUnit.YEAR -> year
        }
        // The count both selects the plural form and fills the format argument.
        return resources.getQuantityString(words, period.count, period.count)
    }

    /**
     * Several reasons reuse texts shared elsewhere: PLAN_UNKNOWN shows the network error,
     * PAYMENT_PENDING and UNCONFIRMED use notice texts, and PLAY_UNAVAILABLE matches the
     * UNAVAILABLE failure message.
     */
    private fun refusalText(reason: Offer.Reason): Int = when (reason) {
        Offer.Reason.PLAN_UNKNOWN -> R.string.error_network
        Offer.Reason.NEEDS_NO_PLAN -> R.string.paywall_needs_no_plan
        Offer.Reason.NOT_YET_AVAILABLE -> R.string.paywall_not_yet_available
        Offer.Reason.BOUGHT_ELSEWHERE -> R.string.plan_bought_elsewhere
        Offer.Reason.HELD_BY_ANOTHER_ACCOUNT -> R.string.paywall_held_by_another_account
        Offer.Reason.PAYMENT_PENDING -> R.string.notice_payment_pending
        Offer.Reason.UNCONFIRMED -> R.string.notice_unconfirmed
        Offer.Reason.NOT_THE_CURRENT_PLAN -> R.string.paywall_not_the_current_plan
        Offer.Reason.NOT_HELD_HERE -> R.string.paywall_not_held_here
        Offer.Reason.HELD_UNKNOWN -> R.string.notice_play_unreachable
        Offer.Reason.PLAY_UNAVAILABLE -> R.string.paywall_billing_unavailable
    }

    /**
     * A Refused notice shows its own message as given; every other notice comes from resources,
     * and Subscribed and ChangeRecorded insert the plan name.
     */
    private fun noticeText(notice: StoreNotice): String = when (notice) {
        is StoreNotice.Subscribed -> getString(R.string.notice_subscribed, notice.planName)
        is StoreNotice.ChangeRecorded -> getString(R.string.notice_change_recorded, notice.planName)
        StoreNotice.PlanActive -> getString(R.string.notice_plan_active)
        StoreNotice.PaymentPending -> getString(R.string.notice_payment_pending)
        StoreNotice.Unconfirmed -> getString(R.string.notice_unconfirmed)
        is StoreNotice.Refused -> notice.message
        StoreNotice.CouldNotStart -> getString(R.string.notice_could_not_start)
        StoreNotice.PlayFailed -> getString(R.string.notice_play_failed)
        StoreNotice.NothingToRestore -> getString(R.string.notice_nothing_to_restore)
        StoreNotice.PlayUnreachable -> getString(R.string.notice_play_unreachable)
    }

    /**
     * Only these four notices get the error colour; PaymentPending, Unconfirmed and
     * NothingToRestore are drawn as ordinary text.
     */
    private fun isFailure(notice: StoreNotice?): Boolean = when (notice) {
        is StoreNotice.Refused -> true
        StoreNotice.CouldNotStart, StoreNotice.PlayFailed, StoreNotice.PlayUnreachable -> true
        else -> false
    }
}
