/*
 * Robolectric tests drive LoginActivity against a TestBackend stub, and the tests and the activity
 * share that backend and the app's stored session. One test turns a providers list into buttons
 * and checks that a click opens the browser's authorize page with an S256 challenge. It then
 * checks that the callback's code is exchanged with a verifier that hashes back to that challenge.
 * Another test feeds error, malformed and unrequested callbacks and expects only the code that
 * arrives while a browser sign-in is pending to be redeemed. The third registers GoogleSheet as
 * the credential provider and sets its one-shot answer before each click to cover cancel, failure
 * and success.
 */
package com.rennerex.bavua

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnknownException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast

/** Browser sign-in with its callback, and the Google sheet with its fallback. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Pointed at the app so every ApiClient built from it talks to this stub; close() shuts it
     * after each test.
     */
    private val backend = TestBackend().apply { pointApp(app) }
    /**
     * Only built here; each test registers its backend handlers first and then calls setup(), so
     * the activity's first requests already find them.
     */
    private val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_MAIN))
    /**
     * A getter, so each read looks the view up in the current activity instead of keeping a stale
     * reference.
     */
    private val status get() = login.get().findViewById<TextView>(R.id.loginStatus)

    @After
    fun close() = backend.close()

    /**
     * Each call takes the next recorded started intent off the queue, so a second call returns a
     * different intent, or null when none is left.
     */
    private fun started() = shadowOf(login.get()).nextStartedActivity

    /**
     * Delivers the browser's redirect to the existing activity as onNewIntent; the query must
     * carry its own leading "?".
     */
    private fun callback(query: String) =
        login.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("bavua://auth/callback$query")))

    /**
     * The parsed JSON bodies of every code exchange the activity posted, in order.
     */
    private fun redeemed() = backend.calls("POST", "/api/auth/native/exchange").map { it.json() }

    /**
     * URL-safe Base64 without padding, the encoding S256 code challenges use.
     */
    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Recomputes a challenge from a verifier: SHA-256 of its bytes, then the encoding above.
     */
    private fun s256(verifier: String) = base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    @Test
    fun providerButtonOpensBrowserAndItsCodeSignsIn() {
        // Three providers are offered, but only GitHub and Email become buttons in the container;
        // Google has its own button, btnGoogle.
        backend.on("GET", "/api/auth/native/providers") {
            TestBackend.ok(JSONObject().put("providers", JSONArray(listOf("google", "github", "email"))))
        }
        backend.on("POST", "/api/auth/native/exchange") { TestBackend.ok(TestBackend.session("access-1")) }
        login.setup()
        val buttons = login.get().findViewById<LinearLayout>(R.id.loginButtonContainer)
        // The providers arrive asynchronously, so the test waits until both buttons are drawn.
        waitFor { buttons.childCount == 2 }
        val names = (0 until 2).map { (buttons.getChildAt(it) as Button).text.toString() }
        assertEquals(listOf("Sign in with GitHub", "Sign in with Email"), names)

        buttons.getChildAt(0).performClick()
        val page = started().data!!
        // Clearing the query compares only the base URL; the provider and challenge parameters are
        // checked one by one.
        assertEquals("${backend.url}/api/auth/native/authorize", page.buildUpon().clearQuery().build().toString())
        assertEquals("github", page.getQueryParameter("provider"))
        assertEquals("S256", page.getQueryParameter("code_challenge_method"))

        // The singleTask launcher gets the browser's redirect as a new intent.
        callback("?code=c1")
        // The activity finishes only once the exchange has succeeded and MainActivity has been
        // started.
        waitFor { login.get().isFinishing }
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        val exchange = redeemed().single()
        assertEquals("c1", exchange.getString("code"))
        // Ties the exchange to the earlier browser visit: the verifier posted must hash to the
        // challenge that was in the authorize URL.
        assertEquals(page.getQueryParameter("code_challenge"), s256(exchange.getString("codeVerifier")))
        assertTrue(ApiClient(app).isLoggedIn)
    }

    @Test
    fun callbacksWithoutAUsableCodeAreNotRedeemed() {
        backend.on("POST", "/api/auth/native/exchange") { TestBackend.ok(TestBackend.session("access-1")) }
        login.setup()
        // begin() marks a browser sign-in as pending, the same state a provider button click
        // leaves behind.
        val pending = PendingBrowserSignIn(app)
        // Each case except the c2 one starts its own pending sign-in, so its rejection comes from
        // the callback's shape and not from a missing pending state.
        fun withPending(query: String) = pending.begin().also { callback(query) }

        // A denied sign-in counts as the user backing out: no status line and no toast.
        withPending("?error=access_denied")
        assertEquals(View.GONE, status.visibility)
        assertEquals(0, ShadowToast.shownToastCount())
        // This error has its own message; any other error, such as server_error, falls back to the
        // generic browser sign-in message.
        withPending("?error=account_exists")
        assertEquals(app.getString(R.string.error_account_exists), status.text)
        withPending("?error=server_error")
        assertEquals(app.getString(R.string.error_browser_sign_in), status.text)
        // A state parameter, a missing code and an empty code must all go unredeemed.
        withPending("?code=c1&state=x")
        withPending("?provider=github")
        withPending("?code=")
        // Sent without a begin() of its own, this code must not be exchanged.
        callback("?code=c2") // no sign-in pending
        withPending("?code=c3")
        waitFor { login.get().isFinishing }
        // Of c1, c2 and c3, only c3 reached the exchange endpoint.
        assertEquals(listOf("c3"), redeemed().map { it.getString("code") })
    }

    @Test
    fun googleSheetTokenSignsInAndOtherFailuresFallBackToBrowser() {
        // Google's provider, found the way the library finds one when the platform service is absent.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // With the platform service marked absent, this package-manager entry, whose metadata
        // names GoogleSheet under the provider key, is how the credentials library is led to build
        // and use GoogleSheet.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = "GoogleSheet"
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSheet::class.java.name)
            }
        })
        // The Google path posts the ID token here, not to the browser exchange.
        backend.on("POST", "/api/auth/google") { TestBackend.ok(TestBackend.session("access-1")) }
        login.setup()
        val google = login.get().findViewById<Button>(R.id.btnGoogle)

        // A cancelled sheet must neither open the browser nor show a status.
        GoogleSheet.answer = GetCredentialCancellationException("User cancelled the selector")
        google.performClick()
        // The progress view hiding marks the end of the attempt.
        waitFor { login.get().findViewById<View>(R.id.loginProgress).visibility == View.GONE }
        assertNull(started())
        assertEquals(View.GONE, status.visibility)

        // Any other sheet failure falls back to the browser with provider=google.
        GoogleSheet.answer = GetCredentialUnknownException("no account")
        google.performClick()
        waitFor { shadowOf(login.get()).peekNextStartedActivity() != null }
        assertEquals("google", started().data!!.getQueryParameter("provider"))

        // Three base64url segments joined by dots form a token shaped like a JWT: an empty header,
        // a payload with sub and email, and an unsigned placeholder signature.
        val token = listOf("{}", """{"sub":"1","email":"user@example.com"}""", "sig").joinToString(".") { base64(it.toByteArray()) }
        GoogleSheet.answer = GetCredentialResponse(
            GoogleIdTokenCredential.Builder().setId("user@example.com").setIdToken(token).build()
        )
        google.performClick()
        waitFor { login.get().isFinishing }
        assertEquals(MainActivity::class.java.name, started().component!!.className)
        // The backend receives the token exactly as the sheet returned it.
        assertEquals(token, backend.calls("POST", "/api/auth/google").single().json().getString("idToken"))
    }
}

/** Google's sign-in sheet: gives [answer] once. */
class GoogleSheet(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    /**
     * Always claims to be available, so the library does not skip this provider.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        // Reading and then clearing answer means each request uses up exactly one prepared answer,
        // so the test sets a new answer before every click.
        val given = answer
        answer = null
        // The result goes through the executor the library supplied, not straight from this call.
        executor.execute {
            // An exception answer becomes onError; anything else is treated as a response.
            if (given is GetCredentialException) callback.onError(given)
            else callback.onResult(given as GetCredentialResponse)
        }
    }

    /**
     * Creating and clearing credentials are not used by these tests, and their callbacks are never
     * called.
     */
    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = Unit

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = Unit

    companion object {
        /**
         * Volatile because the test thread writes it and the library may call onGetCredential on
         * another thread.
         */
        @Volatile
        var answer: Any? = null
    }
}
