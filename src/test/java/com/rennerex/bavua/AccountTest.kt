/*
 * Drives AccountActivity under Robolectric against a TestBackend on which pointApp and signIn(app,
 * "pro") run as each test instance is built. Each test registers the backend's replies first, then
 * calls setup, and reads the outcome from the views, the latest dialog and the calls the backend
 * recorded. Sign-out and deletion both go through confirm. wentToLogin checks the ending they
 * share: the activity finishes, LoginActivity is started and a new ApiClient reports no session.
 */
package com.rennerex.bavua

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The account screen, its sign-out and its deletion. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app); signIn(app, "pro") }
    /**
     * buildActivity only makes the controller. The activity is not created until a test calls
     * setup, which is why each test registers its replies before that call.
     */
    private val account = Robolectric.buildActivity(AccountActivity::class.java)

    /**
     * JUnit runs this after each test even when an assertion failed, so every test's backend is
     * closed.
     */
    @After
    fun close() = backend.close()

    private fun text(id: Int) = account.get().findViewById<TextView>(id).text.toString()

    /** Taps [button], then the confirming dialog's positive button. */
    private fun confirm(button: Int) {
        // The click must show an AlertDialog; the cast fails the test when the latest dialog is of
        // any other kind.
        account.get().findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun wentToLogin(): Boolean {
        // nextStartedActivity could still be empty before the screen finishes, so finishing is
        // awaited before it is read.
        waitFor { account.get().isFinishing }
        return shadowOf(app).nextStartedActivity.component!!.className == LoginActivity::class.java.name &&
            !ApiClient(app).isLoggedIn
    }

    @Test
    fun showsProfileAndPlanAndSignsOutOnceConfirmed() {
        // Replies are in place before setup so that the screen's first loads find them. The plan
        // reply adds an interval, a period end and auto-renew to the pro status.
        backend.on("GET", "/api/me") { TestBackend.ok(TestBackend.user("pro")) }
        backend.on("GET", "/api/subscription") {
            TestBackend.ok(TestBackend.status("pro").put("interval", "monthly")
                .put("currentPeriodEnd", "2099-03-15T12:00:00Z").put("autoRenew", true))
        }
        backend.on("POST", "/api/auth/logout") { TestBackend.ok() }
        account.setup()
        val plan = account.get().findViewById<View>(R.id.accountPlanCard)
        val profile = account.get().findViewById<View>(R.id.accountPlanRow)
        // No text is read until both the plan card and the profile row are visible.
        waitFor { plan.visibility == View.VISIBLE && profile.visibility == View.VISIBLE }
        // Worked mapping: the backend's interval "monthly" appears as "Pro (Monthly)", and the
        // tier appears as upper-case "PRO".
        assertEquals(
            listOf("Test User", "user@example.com", "PRO", "1 device", "Pro (Monthly)"),
            listOf(R.id.accountName, R.id.accountEmail, R.id.accountTier, R.id.accountDevices, R.id.accountPlanName)
                .map(::text),
        )
        val renewal = text(R.id.accountPlanRenewal)
        // Only the prefix and the year are checked, so the test does not depend on the date format
        // or the time zone.
        assertTrue(renewal, renewal.startsWith("Renews on") && "2099" in renewal)

        confirm(R.id.btnSignOut)
        assertTrue(wentToLogin())
        // single() also requires exactly one logout call, and that call must carry the refresh
        // token of the signed-in session.
        assertEquals("refresh-1", backend.calls("POST", "/api/auth/logout").single().json().getString("refreshToken"))
    }

    @Test
    fun failedDeletionIsExplainedAndAnEndedSessionReturnsToLogin() {
        // A 500 with a message: the message is shown in a dialog, the screen stays open and the
        // session is kept.
        backend.on("DELETE", "/api/me") { TestBackend.error(500, "INTERNAL", "Try again later") }
        account.setup()
        confirm(R.id.btnDeleteAccount)
        waitFor { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text == "Try again later" }
        assertFalse(account.get().isFinishing)
        assertTrue(ApiClient(app).isLoggedIn)

        // A 401 that a refresh cannot cure ends the session.
        backend.on("DELETE", "/api/me") { TestBackend.error(401, "UNAUTHORIZED") }
        // Refresh is refused too, so the client has no way to recover from the 401.
        backend.on("POST", "/api/auth/refresh") { TestBackend.error(401, "INVALID_REFRESH") }
        // The error dialog is dismissed so it is out of the way of the next confirmation.
        ShadowDialog.getLatestDialog().dismiss()
        confirm(R.id.btnDeleteAccount)
        assertTrue(wentToLogin())
        // The 401 on DELETE leads to exactly one refresh attempt, and that attempt's refusal ends
        // the session.
        assertEquals(1, backend.calls("POST", "/api/auth/refresh").size)
    }
}
