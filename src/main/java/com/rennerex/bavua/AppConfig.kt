/*
 * Holds client settings as one JSON object: initialize loads the copy cached in shared
 * preferences, fetchRemoteConfig replaces it from the server at most once an hour, and each getter
 * reads one key with a built-in fallback. initialize must run before fetchRemoteConfig, because
 * the preferences handle is set only there. The fetch URL comes from apiBaseUrl, which is read
 * from the current config, so a cached or fetched base URL steers later fetches.
 */
package com.rennerex.bavua

import android.content.Context
import android.content.SharedPreferences

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object AppConfig {

    private const val PREFS_NAME = "app_config"
    private const val CONFIG_KEY = "cached_config"
    private const val LAST_FETCH_KEY = "last_fetch"
    private const val FETCH_INTERVAL_MS = 3_600_000L // 1 hour

    /**
     * Volatile so a config replaced on the IO thread is seen by getters on other threads; the
     * object is swapped whole, not edited.
     */
    @Volatile
    private var config: JSONObject = JSONObject()

    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cached = prefs.getString(CONFIG_KEY, null)
        if (cached != null) {
            try {
                // A corrupt cached string leaves the empty object, so every getter returns its
                // default.
                config = JSONObject(cached)
            } catch (_: Exception) {
                // Use defaults
            }
        }
    }

    // -- Remote config fetch ------------------------------------

    suspend fun fetchRemoteConfig(token: String?) {
        val lastFetch = prefs.getLong(LAST_FETCH_KEY, 0L)
        // Example: after a successful fetch at t=0, a call at 59 minutes returns here and one at
        // 61 minutes fetches. With no stored time, the default 0 lets the first call fetch.
        if (System.currentTimeMillis() - lastFetch < FETCH_INTERVAL_MS) return

        withContext(Dispatchers.IO) {
            var conn: HttpURLConnection? = null
            try {
                val url = URL("${apiBaseUrl}/api/config/client")
                conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                if (token != null) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }

                // Only a 200 stores the config and the fetch time; any other status or exception
                // keeps the old config and the old timestamp, so the next call tries again.
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // Support both wrapped { data: {...} } and raw { ... } formats
                    config = json.optJSONObject("data") ?: json
                    prefs.edit()
                        .putString(CONFIG_KEY, config.toString())
                        .putLong(LAST_FETCH_KEY, System.currentTimeMillis())
                        .apply()
                }
            } catch (_: Exception) {
                // Silently fail -- use defaults or last cached
            } finally {
                conn?.disconnect()
            }
        }
    }

    // -- Config values with defaults ----------------------------

    val apiBaseUrl: String
        get() = config.optString("apiBaseUrl", "https://public-api.streamhost.example")

    val heartbeatIntervalMs: Long
        get() = config.optLong("heartbeatIntervalMs", 30_000L)

    val heartbeatBackgroundIntervalMs: Long
        get() = config.optLong("heartbeatBackgroundIntervalMs", 60_000L)

    val reconnectMaxBackoffMs: Long
        get() = config.optLong("reconnectMaxBackoffMs", 8_000L)

    val streamPort: Int
        get() = config.optInt("streamPort", DEFAULT_STREAM_PORT)

    val inputPort: Int
        get() = config.optInt("inputPort", DEFAULT_INPUT_PORT)

    val maxReconnectAttempts: Int
        get() = config.optInt("maxReconnectAttempts", 10)

    val enableNsdDiscovery: Boolean
        get() = config.optBoolean("enableNsdDiscovery", true)

    val enableMdnsAdvertising: Boolean
        get() = config.optBoolean("enableMdnsAdvertising", true)

    val minLogLevel: String
        get() = config.optString("minLogLevel", "info")
}
