package com.rennerex.bavua

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * A stable name for this installation: the sanitised manufacturer and model,
 * followed by a random id kept in shared preferences.
 */
object DeviceIdentity {
    private const val PREFS_NAME = "bavua_device"
    private const val KEY_INSTALL_ID = "install_id"
    private const val MAX_MODEL_LENGTH = 48

    /**
     * Volatile so the unlocked read below sees a value set by another thread.
     */
    @Volatile
    private var cached: String? = null

    // The random id is generated on first use and persists locally until the
    // application's data is cleared.
    fun get(context: Context): String {
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock because another thread may have filled it while this
            // one waited.
            cached?.let { return it }

            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The id is the first 8 hex digits of a random UUID. apply() writes in the background,
            // so this process relies on the cache.
            val id = prefs.getString(KEY_INSTALL_ID, null) ?: run {
                val fresh = UUID.randomUUID().toString().replace("-", "").take(8)
                prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
                fresh
            }

            // Characters outside letters, digits, dot, underscore and hyphen become hyphens. The
            // name is cut to 48 before "_" and the id are added, so the result is at most 57
            // characters.
            val resolved = "${Build.MANUFACTURER}_${Build.MODEL}"
                .replace(UNSAFE_CHARACTERS, "-")
                .take(MAX_MODEL_LENGTH) + "_$id"
            cached = resolved
            return resolved
        }
    }

    private val UNSAFE_CHARACTERS = Regex("[^A-Za-z0-9._-]")
}
