package com.rennerex.bavua

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * First screen the user sees. It offers two sign-in paths:
 *
 * 1. **Google sign-in sheet** — Credential Manager gives us a Google ID token,
 *    which is exchanged for a session.
 * 2. **Everything else** — the other providers reported by the server open the
 *    system browser, which redirects to `bavua://auth/callback`, where
 *    [handleSignInCallback] redeems the one-time code for a session.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var apiClient: ApiClient
    private lateinit var progressBar: ProgressBar
    private lateinit var buttonContainer: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var credentialManager: CredentialManager
    private lateinit var pendingBrowserSignIn: PendingBrowserSignIn

    /** True while the loading UI is shown. */
    private var loading = false

    /** True while a sign-in exchange request is in flight. */
    private var isExchangingCode = false

    /** Guards [loadBrowserProviders] against re-fetching on every `onStart`. */
    private var providersRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        apiClient = ApiClient(this)

        // Already signed in? Skip straight to the main screen.
        if (apiClient.isLoggedIn) {
            // As task root, start MainActivity in a fresh task. Otherwise finish() alone uncovers
            // the activity below.
            if (isTaskRoot) {
                navigateToMain()
            } else {
                finish()
            }
            // Returning before setContentView leaves the lateinit views unset. onStart and
            // onResume, which use them, do not run after finish() is called from onCreate.
            return
        }

        setContentView(R.layout.activity_login)

        credentialManager = CredentialManager.create(this)
        pendingBrowserSignIn = PendingBrowserSignIn(this)
        progressBar = findViewById(R.id.loginProgress)
        buttonContainer = findViewById(R.id.loginButtonContainer)
        statusText = findViewById(R.id.loginStatus)

        findViewById<Button>(R.id.btnGoogle).setOnClickListener {
            signInWithGoogle()
        }

        // Footer with linked Terms of Service and Privacy Policy.
        val footer = findViewById<TextView>(R.id.loginFooter)
        val termsUrl = getString(R.string.url_terms)
        val privacyUrl = getString(R.string.url_privacy)
        val html = getString(R.string.login_footer, termsUrl, privacyUrl)
        footer.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
        footer.movementMethod = LinkMovementMethod.getInstance()

        // This must come after the views and pendingBrowserSignIn are set, because the callback
        // handling calls showLoading and take().
        handleSignInCallback(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Store the new intent so getIntent() matches what handleSignInCallback just cleared.
        setIntent(intent)
        handleSignInCallback(intent)
    }

    override fun onStart() {
        super.onStart()
        loadBrowserProviders()
    }

    override fun onResume() {
        super.onResume()
        // Restore the button state on return (e.g. from the browser) unless a
        // sign-in exchange is still running.
        if (!isExchangingCode) showLoading(false)
    }

    // ----- Google Sign-In via Credential Manager (bottom sheet) -----

    /**
     * Launch the Credential Manager bottom sheet. If a Google account is signed
     * in on the device, the user sees their account and can tap to sign in.
     */
    private fun signInWithGoogle() {
        hideError()
        showLoading(true)

        val googleIdOption = GetSignInWithGoogleOption.Builder(getString(R.string.google_web_client_id))
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        lifecycleScope.launch {
            try {
                // This suspends on the main thread inside lifecycleScope. Only
                // GetCredentialException is caught here, so any other exception propagates.
                val result = credentialManager.getCredential(this@LoginActivity, request)
                handleGoogleCredential(result)
            } catch (e: GetCredentialException) {
                showLoading(false)
                reportGoogleFailure(e)
            }
        }
    }

    private fun handleGoogleCredential(result: GetCredentialResponse) {
        val credential = result.credential

        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleIdToken = try {
                // createFrom can throw on a malformed credential bundle. That case is shown as a
                // Google failure, not a crash.
                GoogleIdTokenCredential.createFrom(credential.data).idToken
            } catch (e: Exception) {
                Log.e(TAG, "Malformed Google ID token credential", e)
                showLoading(false)
                showError(getString(R.string.error_google_failed))
                return
            }
            // `completeSignIn` re-shows the spinner across the session write;
            // on success it navigates.
            completeSignIn { apiClient.signInWithGoogle(googleIdToken) }
        } else {
            Log.e(TAG, "Unexpected credential type: ${credential.type}")
            showLoading(false)
            showError(getString(R.string.error_google_failed))
        }
    }

    /**
     * Handle a failed Google credential request: a dismissal by the user is
     * ignored, anything else is logged and falls back to the browser sign-in flow.
     */
    private fun reportGoogleFailure(error: GetCredentialException) {
        when {
            // A cancellation counts as a user dismissal only when its message mentions both
            // "cancel" and "user". Any other cancellation drops through to the browser fallback.
            error is GetCredentialCancellationException &&
                error.errorMessage?.let {
                    it.contains("cancel", ignoreCase = true) && it.contains("user", ignoreCase = true)
                } == true -> {
                Log.i(TAG, "Google sign-in sheet dismissed by user")
                return
            }
            else -> {
                Log.i(TAG, "Credential Manager Google sign-in failed (${error.type}: ${error.errorMessage}); falling back to browser flow")
            }
        }

        // Every failure that is not a dismissal retries Google through the browser flow.
        startBrowserSignIn(GOOGLE)
    }

    // ----- Other providers via the system browser -----

    /**
     * Add one button per provider the server reports. Google is excluded — it
     * has its own credential-sheet button above.
     */
    private fun loadBrowserProviders() {
        // The flag is set before the thread starts, so repeated onStart calls during one fetch do
        // not start a second one.
        if (providersRequested) return
        providersRequested = true
        Thread {
            val result = apiClient.getNativeProviders()
            runOnUiThread {
                val providers = result.getOrNull()
                // The fetch may finish after the activity is destroyed, and then its views must
                // not be touched.
                if (isDestroyed) return@runOnUiThread
                if (providers == null) {
                    // Let the next onStart try again.
                    providersRequested = false
                    return@runOnUiThread
                }
                // distinct() stops a provider listed twice from getting two buttons.
                providers.distinct().filter { it != GOOGLE }.forEach(::addProviderButton)
            }
        }.start()
    }

    private fun addProviderButton(provider: String) {
        val button = layoutInflater.inflate(
            R.layout.item_sign_in_provider,
            buttonContainer,
            false,
        ) as Button
        // Known providers have a fixed display name; others get a capitalised id.
        val name = PROVIDER_NAMES[provider] ?: provider.replaceFirstChar { it.titlecase(Locale.ROOT) }
        button.text = getString(R.string.sign_in_provider, name)
        // Buttons added mid-load start disabled, because showLoading only reaches the children
        // present when it ran.
        button.isEnabled = !loading
        button.setOnClickListener { startBrowserSignIn(provider) }
        buttonContainer.addView(button)
    }

    /**
     * Open the system browser at the provider's sign-in URL and wait for
     * `bavua://auth/callback`, which [handleSignInCallback] redeems.
     */
    private fun startBrowserSignIn(provider: String) {
        hideError()

        // A null challenge means no sign-in could be recorded, so the browser is never opened
        // without one.
        val challenge = pendingBrowserSignIn.begin()
        if (challenge == null) {
            showError(getString(R.string.error_store_session))
            return
        }

        showLoading(true)
        val url = ApiClient.browserSignInUrl(provider, challenge)
        if (!WebLinks.open(this, url)) {
            // The browser never opened, so drop the verifier. Otherwise a later callback could
            // still redeem it.
            pendingBrowserSignIn.abandon()
            showLoading(false)
            showError(getString(R.string.error_no_browser))
        }
    }

    /**
     * Inspect the current intent's data for the sign-in callback
     * (`bavua://auth/callback?code=…`). If it's there and carries a code,
     * redeem the code for a session.
     */
    private fun handleSignInCallback(intent: Intent?) {
        if (intent == null) return
        val data = intent.data ?: return

        if (!isSignInCallback(data)) {
            return
        }

        // The query is stripped before logging so the code and error values never reach the log.
        Log.i(TAG, "handleSignInCallback: received sign-in callback URL: ${data.buildUpon().clearQuery().build()}")

        // Clear the callback so it is not handled twice.
        intent.data = null

        // Only a callback this app started has a pending verifier.
        val verifier = pendingBrowserSignIn.take()
        if (verifier == null) {
            Log.w(TAG, "Ignoring a sign-in callback this app did not ask for (verifier is null)")
            return
        }

        // Any parameter outside the allowed set rejects the callback. A callback with no
        // parameters passes here and is stopped by the missing-code check below.
        if (!CALLBACK_PARAMETERS.containsAll(data.queryParameterNames)) {
            Log.w(TAG, "Ignoring a sign-in callback with unexpected parameters: ${data.queryParameterNames}")
            showLoading(false)
            return
        }

        val error = data.getQueryParameter("error")
        val code = data.getQueryParameter("code")

        if (error != null) {
            // access_denied means the user backed out. Say nothing.
            Log.w(TAG, "Browser sign-in ended with an error: ${error.take(40)}")
            showLoading(false)
            when (error) {
                ERROR_ACCESS_DENIED -> Unit
                ERROR_ACCOUNT_EXISTS -> showError(
                    getString(R.string.error_account_exists),
                )
                else -> showError(getString(R.string.error_browser_sign_in))
            }
            return
        }

        // An empty code is treated the same as a missing one.
        if (code.isNullOrEmpty()) {
            Log.w(TAG, "Browser sign-in callback missing code parameter")
            showLoading(false)
            return
        }

        Log.i(TAG, "Redeeming auth code with server...")
        // Re-show the spinner across the session write; on success it navigates.
        completeSignIn { apiClient.exchangeNativeCode(code, verifier) }
    }

    /** Match scheme, authority and path of the sign-in callback URL exactly. */
    private fun isSignInCallback(uri: Uri): Boolean {
        val callback = Uri.parse("bavua://auth/callback")
        return uri.scheme == callback.scheme
            && uri.authority == callback.authority
            && uri.path == callback.path
    }

    /**
     * Run [exchange] on a background thread, then navigate to [MainActivity] on
     * success or show the error. Shared by the Google ID-token exchange and the
     * browser code exchange.
     */
    private fun completeSignIn(exchange: () -> Result<UserInfo>) {
        // Mark in-flight so `onResume` doesn't clear the spinner mid-exchange.
        isExchangingCode = true
        showLoading(true)
        Thread {
            val result = exchange()
            runOnUiThread {
                isExchangingCode = false
                // When the activity is finishing, the result is dropped without any UI work.
                if (!isFinishing) {
                    if (result.isSuccess) {
                        Log.i(TAG, "Sign-in exchange succeeded, navigating to MainActivity")
                        navigateToMain()
                    } else {
                        Log.e(TAG, "Sign-in exchange failed", result.exceptionOrNull())
                        showLoading(false)
                        showError(messageFor(result.exceptionOrNull()))
                    }
                }
            }
        }.start()
    }

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    // ----- UI helpers -----

    private fun showLoading(show: Boolean) {
        loading = show
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // Dimming the container shows that its buttons are inactive while the spinner is visible.
        buttonContainer.alpha = if (show) 0.5f else 1.0f
        // Disable each provider button while loading — the container count is
        // dynamic, so this can't be a fixed id list.
        for (i in 0 until buttonContainer.childCount) {
            buttonContainer.getChildAt(i).isEnabled = !show
        }
    }

    private fun showError(message: String) {
        statusText.text = message
        statusText.visibility = View.VISIBLE
        // The message stays in statusText after the toast disappears, until hideError runs on the
        // next attempt.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun hideError() {
        statusText.visibility = View.GONE
    }

    companion object {
        private const val ERROR_ACCESS_DENIED = "access_denied"
        private const val ERROR_ACCOUNT_EXISTS = "account_exists"
        private const val GOOGLE = "google"
        private const val TAG = "LoginActivity"

        /** The only query parameters a sign-in callback may carry. */
        private val CALLBACK_PARAMETERS = setOf("code", "error", "provider")

        /** Display names for providers whose id doesn't capitalise well. */
        private val PROVIDER_NAMES = mapOf("github" to "GitHub", "linkedin" to "LinkedIn")
    }
}
