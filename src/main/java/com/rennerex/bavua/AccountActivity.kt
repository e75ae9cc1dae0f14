package com.rennerex.bavua

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The signed-in user's account: who they are and their plan.
 */
class AccountActivity : AppCompatActivity() {

    private lateinit var apiClient: ApiClient

    private lateinit var nameText: TextView
    private lateinit var emailText: TextView
    private lateinit var planRow: View
    private lateinit var tierBadge: TextView
    private lateinit var deviceCount: TextView
    private lateinit var planCard: View
    private lateinit var planName: TextView
    private lateinit var planRenewal: TextView
    private lateinit var planElsewhere: View
    private lateinit var plansButton: MaterialButton
    private lateinit var manageButton: MaterialButton
    private lateinit var signOutButton: MaterialButton
    private lateinit var deleteButton: MaterialButton
    private lateinit var progress: View

    /** Whether a profile fetch is already in flight. */
    private var profileLoading = false

    /** Whether the profile has ever loaded; a failed refresh keeps what is shown. */
    private var profileShown = false

    /** The status behind [planCard], used for the subscription-management link. */
    private var plan: SubscriptionStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        apiClient = ApiClient(this)

        nameText = findViewById(R.id.accountName)
        emailText = findViewById(R.id.accountEmail)
        planRow = findViewById(R.id.accountPlanRow)
        tierBadge = findViewById(R.id.accountTier)
        deviceCount = findViewById(R.id.accountDevices)
        planCard = findViewById(R.id.accountPlanCard)
        planName = findViewById(R.id.accountPlanName)
        planRenewal = findViewById(R.id.accountPlanRenewal)
        planElsewhere = findViewById(R.id.accountPlanElsewhere)
        plansButton = findViewById(R.id.btnPlans)
        manageButton = findViewById(R.id.btnManageSubscription)
        signOutButton = findViewById(R.id.btnSignOut)
        deleteButton = findViewById(R.id.btnDeleteAccount)
        progress = findViewById(R.id.accountProgress)

        // Leads to the plans screen.
        plansButton.setOnClickListener {
            startActivity(Intent(this, PaywallActivity::class.java))
        }
        manageButton.setOnClickListener {
            subscriptionSettings()?.let { openSubscriptionSettings(it) }
        }

        // Both routed through [WebLinks]: a page that cannot be opened becomes a toast.
        findViewById<MaterialButton>(R.id.btnPrivacyPolicy).setOnClickListener {
            openPage(R.string.url_privacy)
        }
        findViewById<MaterialButton>(R.id.btnTermsOfService).setOnClickListener {
            openPage(R.string.url_terms)
        }

        // Signing out asks for confirmation first.
        signOutButton.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.sign_out)
                .setMessage(R.string.sign_out_confirm)
                .setPositiveButton(R.string.sign_out) { _, _ -> signOut() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        deleteButton.setOnClickListener { confirmDeletion() }

        findViewById<MaterialButton>(R.id.btnBack).setOnClickListener { finish() }

        // The plan card follows the Store's state while the screen is started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                store.state.collect(::showPlan)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        loadProfile()
        // Ask the Store to reconcile the subscription.
        store.syncSoon()
    }

    /**
     * Loads the profile, then renders it.
     *
     * A failed refresh only matters when nothing was ever shown: otherwise the
     * screen keeps what it already displays.
     */
    private fun loadProfile() {
        // onStart runs on every return to the screen, so a fetch still running from an earlier
        // start is not doubled. The flag is only read and written on the main thread.
        if (profileLoading) return
        profileLoading = true
        Thread {
            val result = apiClient.getProfile()
            runOnUiThread {
                // Cleared before the result is handled, so the next onStart can retry even after a
                // failure.
                profileLoading = false
                result.fold(
                    onSuccess = { if (!isDestroyed) showProfile(it) },
                    onFailure = { error ->
                        when {
                            // Screen is gone: nothing to render.
                            isDestroyed -> {}
                            // The session is no longer valid: back to login.
                            error is AuthException -> returnToLogin()
                            // The error goes into the name field only while no profile has ever
                            // been shown. After that, a failed refresh leaves the last good
                            // profile on screen.
                            !profileShown ->
                                nameText.text = messageFor(error)
                        }
                    },
                )
            }
        }.start()
    }

    /** Renders a successful profile fetch. */
    private fun showProfile(user: UserInfo) {
        profileShown = true
        // With no name, the email stands in as the heading and its own line is hidden so it does
        // not appear twice.
        nameText.text = user.name.ifEmpty { user.email }
        emailText.text = user.email
        emailText.visibility = if (user.name.isEmpty()) View.GONE else View.VISIBLE
        tierBadge.text = user.effectiveTier.uppercase()
        // The count is passed twice: once to pick the plural form, and once as the format
        // argument.
        deviceCount.text = resources.getQuantityString(
            R.plurals.account_devices, user.deviceCount, user.deviceCount
        )
        planRow.visibility = View.VISIBLE
    }

    /**
     * Renders the subscription onto the plan card, or hides the card when
     * there is none.
     */
    private fun showPlan(state: StoreState) {
        val status = state.subscription
        // Stored before the null check, so a missing subscription also clears the deep link used
        // by the manage button and the delete dialog.
        plan = status
        if (status == null) {
            planCard.visibility = View.GONE
            return
        }

        // Locale.ROOT keeps the capitalisation independent of the device language, e.g. "pro"
        // becomes "Pro". An interval other than monthly or yearly leaves the tier name alone.
        var line = status.effectiveTier.replaceFirstChar { it.titlecase(Locale.ROOT) }
        when (status.interval) {
            "monthly" -> line = getString(R.string.plan_with_interval, line, getString(R.string.plan_monthly))
            "yearly" -> line = getString(R.string.plan_with_interval, line, getString(R.string.plan_yearly))
        }
        planName.text = line
        val renewal = renewalText(status)
        planRenewal.text = renewal
        planRenewal.visibility = if (renewal != null) View.VISIBLE else View.GONE
        planElsewhere.visibility = if (status.isBoughtElsewhere) View.VISIBLE else View.GONE

        // A Play plan can be changed; anything else is offered an upgrade.
        plansButton.setText(if (status.isPlayPlan) R.string.change_plan else R.string.upgrade)
        // Hidden when the account itself rules out the offer, whatever the plan.
        plansButton.visibility =
            if (state.offer.isRuledOutByAccount) View.GONE else View.VISIBLE

        // Shown only when subscriptionSettings accepts the link, so the button never leads to a
        // rejected URL.
        manageButton.visibility = if (subscriptionSettings() != null) View.VISIBLE else View.GONE
        planCard.visibility = View.VISIBLE
    }

    /**
     * The one line about what happens to this plan, or `null` when there is
     * nothing to say.
     */
    private fun renewalText(status: SubscriptionStatus): String? =
        when (val renewal = status.renewal(Instant.now())) {
            null -> null
            is PlanRenewal.TrialEnds -> getString(R.string.plan_trial_ends, date(renewal.on))
            is PlanRenewal.Renews -> getString(R.string.plan_renews, date(renewal.on))
            is PlanRenewal.Ends -> getString(R.string.plan_ends, date(renewal.on))
            is PlanRenewal.ActiveUntil ->
                getString(R.string.plan_active_until, date(renewal.until))
            PlanRenewal.BeingRenewed -> getString(R.string.plan_being_renewed)
            is PlanRenewal.PaymentRetried -> {
                var text = getString(R.string.plan_payment_retried, date(renewal.until))
                // Only a Play plan gets the hint on fixing the payment.
                if (status.isPlayPlan) text += " ${getString(R.string.plan_payment_fix)}"
                text
            }
        }

    /** An instant as a date in the user's own locale and timezone. */
    private fun date(instant: Instant): String =
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
            .withZone(ZoneId.systemDefault())
            .format(instant)

    /**
     * The deep link behind [manageButton], if any.
     *
     * Only offered for a Play plan, and only when the link is an HTTPS link
     * to play.google.com.
     */
    private fun subscriptionSettings(): Uri? {
        val status = plan ?: return null
        if (!status.isPlayPlan) return null
        val url = status.manageUrl ?: return null
        val uri = Uri.parse(url)
        // Exact comparison, so another scheme, a subdomain or a look-alike host yields null and no
        // link is offered.
        return uri.takeIf { it.scheme == "https" && it.host == "play.google.com" }
    }

    /** Opens the subscriptions-management deep link, saying so when it fails. */
    private fun openSubscriptionSettings(page: Uri) {
        try {
            // Thrown when no installed app handles ACTION_VIEW for the link.
            startActivity(Intent(Intent.ACTION_VIEW, page))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.error_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Confirms before deleting the account, and says what becomes of the
     * subscription.
     */
    private fun confirmDeletion() {
        val billing =
            getString(
                if (plan?.isPlayPlan == true) R.string.delete_account_play_subscription
                else R.string.delete_account_subscription
            )
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_account)
            .setMessage("${getString(R.string.delete_account_confirm)}\n\n$billing")
            .setPositiveButton(R.string.delete_account_action) { _, _ -> deleteAccount() }
            .setNegativeButton(android.R.string.cancel, null)

        // The neutral button is added only when there is a valid Play link to open.
        val settings = subscriptionSettings()
        if (settings != null) {
            dialog.setNeutralButton(R.string.manage_subscription) { _, _ ->
                openSubscriptionSettings(settings)
            }
        }
        dialog.show()
    }

    private fun openPage(urlRes: Int) {
        val page = Uri.parse(getString(urlRes))
        if (!WebLinks.open(this, page)) {
            Toast.makeText(this, R.string.error_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    private fun signOut() {
        // Disables both sign-out and delete, so a second request cannot start while one is
        // running.
        setBusy(true)
        Thread {
            // The logout result is ignored; the user is sent to login whether it succeeded or not.
            apiClient.logout()
            runOnUiThread { returnToLogin() }
        }.start()
    }

    private fun deleteAccount() {
        setBusy(true)
        Thread {
            val result = apiClient.deleteAccount()
            runOnUiThread {
                result.fold(
                    onSuccess = {
                        Toast.makeText(
                            applicationContext,
                            R.string.account_deleted,
                            Toast.LENGTH_LONG,
                        ).show()
                        returnToLogin()
                    },
                    onFailure = { error ->
                        when {
                            // Checked before the finishing test, so an expired session still
                            // clears the Store and reaches login.
                            error is AuthException -> returnToLogin()
                            // Gone already: a dialog here would be attached to nothing.
                            isFinishing || isDestroyed -> {}
                            else -> {
                                // The controls come back only on a failure where the screen stays.
                                setBusy(false)
                                MaterialAlertDialogBuilder(this)
                                    .setTitle(R.string.delete_account_failed)
                                    .setMessage(messageFor(error))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show()
                            }
                        }
                    },
                )
            }
        }.start()
    }

    private fun setBusy(busy: Boolean) {
        signOutButton.isEnabled = !busy
        deleteButton.isEnabled = !busy
        progress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * Back to the login screen in a fresh task. The Store forgets the account
     * first, so nothing account-scoped carries over to the next sign-in.
     */
    private fun returnToLogin() {
        store.forgetAccount()
        // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK
        // empties the back stack, so Back cannot return to this signed-in screen.
        applicationContext.startActivity(
            Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
        finish()
    }
}
