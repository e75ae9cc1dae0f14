package com.rennerex.bavua

import android.content.Context
import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Holds the PKCE verifier between starting a browser sign-in and its callback.
 *
 * The verifier is persisted so it survives the process dying while the browser has control.
 * Only the challenge derived from it is handed out.
 */
class PendingBrowserSignIn(context: Context) {
    private val store = SecureStore(context, PREFS_NAME)

    /**
     * Generates a verifier, persists it, and returns the S256 challenge for the auth URL — null
     * means the write failed and the sign-in must not start. (S256 of the verifier's ASCII bytes;
     * 32 random bytes encode to 43 unpadded base64 chars, the spec's length floor.)
     */
    fun begin(): String? {
        val verifier = ByteArray(VERIFIER_BYTES)
            .also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, BASE64_URL) }
        // The verifier is stored before the challenge is returned, so a handed-out challenge
        // always has a verifier behind it.
        if (!store.putStrings(KEY_VERIFIER to verifier)) {
            Log.e(TAG, "begin: failed to persist PKCE verifier")
            return null
        }
        // This hashes the encoded verifier text, not the raw random bytes. The 32-byte digest also
        // encodes to 43 chars.
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
            .let { Base64.encodeToString(it, BASE64_URL) }
        Log.i(TAG, "begin: successfully stored PKCE verifier")
        return challenge
    }

    /** The verifier to redeem with, consuming it — null when there is no flow in progress. */
    fun take(): String? = store.getString(KEY_VERIFIER)
        .also { Log.i(TAG, "take: retrieved verifier (present=${it != null})") }
        ?.also { store.remove(KEY_VERIFIER) }

    /**
     * Discards the verifier so an abandoned sign-in can't redeem a code that lands afterward.
     * True when there was a flow to abandon.
     */
    fun abandon(): Boolean {
        val pending = store.getString(KEY_VERIFIER) != null
        // The key is removed even when absent, so with no flow pending this does nothing and
        // returns false.
        store.remove(KEY_VERIFIER)
        Log.i(TAG, "abandon: verifier discarded (wasPresent=$pending)")
        return pending
    }

    companion object {
        private const val TAG = "PendingBrowserSignIn"

        private const val PREFS_NAME = "bavua_sign_in"
        /**
         * begin, take and abandon share this one key, so a new begin overwrites any pending
         * verifier.
         */
        private const val KEY_VERIFIER = "pkce_verifier"

        // base64(32 bytes) lands in RFC 7636's 43–128 verifier window.
        private const val VERIFIER_BYTES = 32

        // URL/filename-safe alphabet, padding stripped, no line wrapping.
        private const val BASE64_URL = Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
    }
}
