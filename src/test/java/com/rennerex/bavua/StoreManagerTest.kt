/*
 * A Robolectric test drives StoreManager over a FakePlay that holds four purchases, each answered
 * differently by the TestBackend's claim endpoint through the answers map. It checks the resulting
 * claim states and offer, then advances the main looper by 30 s. A deferred claim must be retried
 * then, while rejected and taken claims are not sent again. forgetAccount must reset the state to
 * its default, so the next sync submits a refused token again.
 */
package com.rennerex.bavua

import android.os.Looper
import com.rennerex.bavua.TestBackend.Companion.error
import com.rennerex.bavua.TestBackend.Companion.ok
import com.rennerex.bavua.TestBackend.Companion.status
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Play's purchases are claimed, refusals cached per account, deferred claims retried. */
@RunWith(RobolectricTestRunner::class)
class StoreManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app) }

    @After
    fun close() = backend.close()

    @Test
    fun purchasesAreClaimedRefusalsCachedAndDeferredClaimsRetried() {
        // Purchase token to the claim endpoint's answer; a concurrent map because the backend
        // reads it on its thread while the test replaces "late".
        val answers = ConcurrentHashMap(
            mapOf("ok" to ok(), "bad" to error(400, "INVALID", "not valid"), "theirs" to error(409, "TAKEN", "taken"),
                "late" to error(503, null)),
        )
        backend.on("GET", "/api/subscription") { ok(status()) }
        // Picks the answer by the token in the claim body.
        backend.on("POST", "/api/subscription/google") { answers.getValue(it.json().getString("purchaseToken")) }
        backend.signIn(app)
        // Sorted tokens give a fixed order: bad, late, ok, theirs.
        val play = FakePlay(held = answers.keys.sorted().map { PlayPurchase(it, "pro", isPurchased = true) })
        val store = StoreManager(play, ApiClient(app), MainScope())
        // Null until Play's held purchases have been loaded.
        fun claims() = store.state.value.held?.associate { it.purchase.purchaseToken to it.claim }
        fun submitted(token: String) =
            backend.calls("POST", "/api/subscription/google").count { it.json().getString("purchaseToken") == token }

        store.start()
        waitFor { claims() != null }
        // 400 becomes Rejected, 409 becomes BelongsToAnotherAccount, 503 becomes Deferred and
        // success becomes Accepted, each keeping the backend's message.
        assertEquals(
            mapOf("bad" to Claim.Rejected("not valid"), "late" to Claim.Deferred, "ok" to Claim.Accepted,
                "theirs" to Claim.BelongsToAnotherAccount("taken")),
            claims(),
        )
        // A purchase held by another account decides the offer even though the others are
        // accepted.
        assertEquals(Offer.None(Offer.Reason.HELD_BY_ANOTHER_ACCOUNT), store.state.value.offer)

        // The deferred claim is tried again 30 s later; the refusals are not sent again.
        answers["late"] = ok()
        // Moves the main looper 30 s ahead, when the deferred retry is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { claims()!!["late"] == Claim.Accepted }
        // bad and theirs were sent once each; late was sent twice.
        assertEquals(listOf(1, 1, 2), listOf("bad", "theirs", "late").map(::submitted))

        // A new account forgets all but the catalog, refusals included.
        store.forgetAccount()
        // The state equals a fresh StoreState.
        assertEquals(StoreState(), store.state.value)
        store.syncSoon()
        // The cached refusal is gone, so bad is submitted a second time.
        waitFor { submitted("bad") == 2 }
    }
}
