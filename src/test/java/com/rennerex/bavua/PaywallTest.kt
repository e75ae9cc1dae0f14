/*
 * Robolectric tests open PaywallActivity the way a user does, from AccountActivity's plans button.
 * A signed-in TestBackend serves the user and a free subscription status. The first test puts a
 * StoreManager over a FakePlay into BavuaApplication's private store field by reflection. It then
 * follows tiers and plan rows, an empty restore, a trial purchase, the claim posted once Play
 * reports the purchase, and a deferred switch to the yearly plan. The second keeps the app's own
 * store, which has no Play billing, and expects an unavailable message, no tiers and a hidden
 * restore button.
 */
package com.rennerex.bavua

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rennerex.bavua.FakePlay.Companion.phase
import com.rennerex.bavua.FakePlay.Companion.product
import com.rennerex.bavua.TestBackend.Companion.ok
import com.rennerex.bavua.TestBackend.Companion.status
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The paywall draws what Play sells, buys, switches and restores; without Play it says so. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val app = RuntimeEnvironment.getApplication() as BavuaApplication
    /**
     * The handlers and the session are set up before any activity starts, so the first requests
     * already find them.
     */
    private val backend = TestBackend().apply {
        pointApp(app)
        on("GET", "/api/me") { ok(TestBackend.user()) }
        on("GET", "/api/subscription") { ok(status()) }
        // Signing in last stores the session after the handlers exist.
        signIn(app)
    }

    @After
    fun close() = backend.close()

    /** Opens the paywall the way the user does: the account screen's plan button. */
    private fun openPaywall(): View {
        // Sets up the account screen and clicks its plans button; the intent that click started is
        // then used to build the paywall, so the paywall gets the same extras.
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        account.findViewById<View>(R.id.btnPlans).performClick()
        return Robolectric.buildActivity(PaywallActivity::class.java, shadowOf(account).nextStartedActivity).setup().get()
            .window.decorView
    }

    /** The visible texts of [ids] under this view; null for a hidden one. */
    private fun View.texts(vararg ids: Int) = ids.map { id ->
        findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    }

    @Test
    fun plansByTierAreBoughtSwitchedAndRestored() {
        // Purchase claims are accepted without checks in this test.
        backend.on("POST", "/api/subscription/google") { ok() }
        // Catalog order is Business, then Pro yearly, then Pro monthly, where Pro monthly carries
        // a trial offer of two one-week free cycles.
        val play = FakePlay(
            product("business", "Business", "monthly", phase("€9", 9_000_000, "P1M")) +
                product("pro", "Pro", "yearly", phase("€50", 50_000_000, "P1Y")) +
                product("pro", "Pro", "monthly", phase("€5", 5_000_000, "P1M"),
                    "trial" to listOf(phase("Free", 0, "P1W", recurs = false, cycles = 2))),
        )
        // Only a test may hand the app a Play that sells and pays.
        val store = StoreManager(play, ApiClient(app), MainScope()).apply { start() }
        // Replaces the application's store through reflection so the paywall reads this
        // FakePlay-backed one.
        BavuaApplication::class.java.getDeclaredField("store").apply { isAccessible = true }.set(app, store)

        val paywall = openPaywall()
        val tiers = paywall.findViewById<ViewGroup>(R.id.paywallTiers)
        fun tier(i: Int) = tiers.getChildAt(i)
        fun row(i: Int) = tier(0).findViewById<ViewGroup>(R.id.tierPlans).getChildAt(i)
        fun notice() = paywall.texts(R.id.paywallNotice).single()
        // Tiers and the account line load asynchronously, so the test waits for both before
        // asserting.
        waitFor { tiers.childCount == 2 && paywall.texts(R.id.paywallAccount).single() != null }

        // The account line is shown and the message line is hidden.
        assertEquals(listOf("Signed in as user@example.com", null), paywall.texts(R.id.paywallAccount, R.id.paywallMessage))
        // Pro comes before Business even though Play listed Business first.
        assertEquals(listOf("Pro", "Business"), (0..1).map { tier(it).texts(R.id.tierName).single() })
        val features = tier(0).texts(R.id.tierFeatures).single()!!
        assertEquals("Extend mode: use the tablet as a second screen", features.lines()[0])
        val planTexts = intArrayOf(R.id.planPeriod, R.id.planPrice, R.id.planPer, R.id.planTrial, R.id.btnBuy)
        // Two free one-week cycles read as "2 weeks free", and the monthly plan sorts before the
        // yearly one.
        assertEquals(listOf("Monthly", "€5", "per month", "2 weeks free, then €5 per month", "Subscribe"),
            row(0).texts(*planTexts))
        // The yearly plan has no trial offer, so its trial line is hidden.
        assertEquals(listOf("Yearly", "€50", "per year", null, "Subscribe"), row(1).texts(*planTexts))

        paywall.findViewById<View>(R.id.btnRestore).performClick()
        // Nothing is held yet, so restore finds nothing.
        waitFor { notice() == "There are no purchases to restore." }

        // Subscribing opens Play's sheet for the trial offer under the account's billing id.
        row(0).findViewById<View>(R.id.btnBuy).performClick()
        waitFor { play.launched.isNotEmpty() }
        // Each launch records the base plan, the offer chosen, the account's billing id and the
        // purchase being replaced; a fresh subscription replaces none and gets the trial offer.
        assertEquals(listOf("monthly", "pro-monthly-trial", "billing-1", null), play.launched[0])

        // From here the backend reports the Play-held Pro monthly plan as active.
        backend.on("GET", "/api/subscription") {
            ok(status("pro").put("source", "google").put("productId", "pro").put("interval", "monthly"))
        }
        val bought = PlayPurchase("token-1", "pro", isPurchased = true)
        play.held = listOf(bought)
        // Plays the part of Play's purchase listener, which is what triggers the claim to the
        // backend.
        play.listener.onPurchasesUpdated(Result.success(listOf(bought)))
        waitFor { notice() == "You are now subscribed to Pro." }
        val claim = backend.calls("POST", "/api/subscription/google").single().json()
        // The claim carries the purchase token and product from the PlayPurchase.
        assertEquals(listOf("token-1", "pro"), listOf(claim["purchaseToken"], claim["productId"]))

        paywall.findViewById<View>(R.id.btnRestore).performClick()
        waitFor { notice() == "Your plan is active." }

        // The held plan is marked; the yearly one is a switch, cheaper per day, so deferred.
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.planCurrent).visibility)
        assertEquals("Switch to this plan", row(1).texts(R.id.btnBuy).single())
        row(1).findViewById<View>(R.id.btnBuy).performClick()
        waitFor { play.launched.size == 2 }
        // €50 a year is about €0.14 a day against about €0.16 a day for €5 a month, so the switch
        // replaces token-1 with DEFERRED.
        assertEquals(listOf("yearly", "pro-yearly", "billing-1", ReplacedPurchase("token-1", "pro", Replacement.DEFERRED)),
            play.launched[1])
    }

    @Test
    fun withoutPlayBillingIsUnavailableAndRestoreHidden() {
        val paywall = openPaywall()
        // The message arrives asynchronously once the store reports that billing is unavailable.
        waitFor { paywall.texts(R.id.paywallMessage).single() != null }
        assertEquals(listOf(app.getString(R.string.paywall_billing_unavailable), null),
            paywall.texts(R.id.paywallMessage, R.id.btnRestore))
        // No tiers are drawn when billing is unavailable.
        assertEquals(0, paywall.findViewById<ViewGroup>(R.id.paywallTiers).childCount)
    }
}
