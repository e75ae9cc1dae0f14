/*
 * Tests ApiClient rules with no screen involved, against a TestBackend that pointApp set up for
 * the app. Each test registers replies by method and path, calls the client and unwraps the
 * returned Result, then checks the calls the backend recorded. This pins down both what the client
 * returns and what it sent. One test swaps in a Context whose preference commits fail. Another
 * uses a second backend to follow the base URL handed out by remote config.
 */
package com.rennerex.bavua

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The client rules under the screens: token refresh, plan refusals, the session write, remote config. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app) }
    /**
     * Property initialisers run in order, so this client is made after pointApp has run on the
     * backend.
     */
    private val api = ApiClient(app)

    @After
    fun close() = backend.close()

    @Test
    fun expiredAccessIsRefreshedOnceAndRetried() {
        backend.signIn(app)
        // The handler accepts only the refreshed token. The first call carries access-1 from
        // signIn and gets a 401.
        backend.on("GET", "/api/me") { call ->
            if (call.token == "access-2") TestBackend.ok(TestBackend.user()) else TestBackend.error(401, "EXPIRED")
        }
        backend.on("POST", "/api/auth/refresh") { TestBackend.ok(JSONObject().put("accessToken", "access-2")) }
        assertEquals("user@example.com", api.getProfile().getOrThrow().email)
        // The same request is retried exactly once with the new token. The client then keeps that
        // token, and the refresh request sent the stored refresh token.
        assertEquals(listOf("access-1", "access-2"), backend.calls("GET", "/api/me").map { it.token })
        assertEquals("access-2", api.accessToken)
        assertEquals("refresh-1", backend.calls("POST", "/api/auth/refresh").single().json().getString("refreshToken"))
    }

    @Test
    fun forbiddenCodesSetThePlanFlags() {
        backend.signIn(app)
        // The handler lambda captures reply, so flags can change what the next session request
        // returns.
        var reply = TestBackend.error(403, null)
        backend.on("POST", "/api/sessions") { reply }
        fun flags(status: Int, code: String): List<Boolean> {
            reply = TestBackend.error(status, code)
            // If startSession succeeds, or fails with another exception type, this cast throws and
            // the test fails.
            val e = api.startSession("host-1", "mirror").exceptionOrNull() as ApiException
            return listOf(e.isPlanRestriction, e.isSubscriptionRequired, e.isDeviceLimit)
        }
        // Only a 403 sets flags, and it depends on the code. DEVICE_LIMIT under a 409 sets
        // nothing. FORBIDDEN sets nothing. HOST_LIMIT sets only the general plan flag.
        assertEquals(listOf(true, true, false), flags(403, "SUBSCRIPTION_REQUIRED"))
        assertEquals(listOf(true, false, true), flags(403, "DEVICE_LIMIT"))
        assertEquals(listOf(true, false, false), flags(403, "HOST_LIMIT"))
        assertEquals(listOf(false, false, false), flags(403, "FORBIDDEN"))
        assertEquals(listOf(false, false, false), flags(409, "DEVICE_LIMIT"))
    }

    @Test
    fun sessionThatCannotBeSavedFailsSignIn() {
        // A device whose storage refuses writes.
        val full = object : ContextWrapper(app) {
            // The wrapper returns itself as its application context. Code that calls
            // applicationContext, as SecureStore does, therefore still reaches the failing
            // preferences.
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences {
                val prefs = super.getSharedPreferences(name, mode)
                // Kotlin delegation passes every other call to the real preferences and editor.
                // Only commit is replaced: it returns false and nothing is written.
                return object : SharedPreferences by prefs {
                    override fun edit() = object : SharedPreferences.Editor by prefs.edit() {
                        override fun commit() = false
                    }
                }
            }
        }
        backend.on("POST", "/api/auth/google") { TestBackend.ok(TestBackend.session("access-1")) }
        // The backend does answer with a session, yet sign-in must fail with SessionStoreException
        // because the commit reported false.
        assertTrue(ApiClient(full).signInWithGoogle("id-token").exceptionOrNull() is SessionStoreException)
        // Nothing reached the real preferences, so an ordinary client sees no session.
        assertFalse(api.isLoggedIn)
    }

    @Test
    fun configIsFetchedAtMostHourlyAndItsBaseUrlIsUsed() {
        val moved = TestBackend()
        try {
            // Both servers hand out moved's URL, so whichever one is asked, the answer points at
            // moved.
            for (server in listOf(backend, moved)) {
                server.on("GET", "/api/config/client") {
                    TestBackend.ok(JSONObject().put("data", JSONObject().put("apiBaseUrl", moved.url)))
                }
            }
            moved.on("GET", "/api/auth/native/providers") {
                TestBackend.ok(JSONObject().put("providers", JSONArray(listOf("github"))))
            }
            // Two fetches in a row: the hourly limit skips the second, so the original backend
            // sees one request.
            runBlocking { repeat(2) { AppConfig.fetchRemoteConfig(null) } }
            assertEquals(1, backend.calls("GET", "/api/config/client").size)
            // Only moved serves providers, so this succeeding shows that the fetched base URL is
            // in use.
            assertEquals(listOf("github"), api.getNativeProviders().getOrThrow())

            // An hour on: the stored time of the last fetch is an hour old.
            val config = app.getSharedPreferences("app_config", Context.MODE_PRIVATE)
            // Subtracting 3,600,000 ms (one hour) from last_fetch makes the next fetch due. That
            // fetch goes to moved, the new base URL.
            config.edit().putLong("last_fetch", config.getLong("last_fetch", 0) - 3_600_000).commit()
            runBlocking { AppConfig.fetchRemoteConfig(null) }
            assertEquals(1, moved.calls("GET", "/api/config/client").size)
        } finally {
            // The @After hook closes only backend, so moved is closed here.
            moved.close()
        }
    }
}
