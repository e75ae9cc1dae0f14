package com.rennerex.bavua

import android.content.Context
import android.content.SharedPreferences

/**
 * Small string values kept in app-private shared preferences under [name].
 *
 * Writes are committed synchronously, so a caller learns whether the value actually landed.
 */
class SecureStore(context: Context, name: String) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Writes all [pairs] in one commit; false when the write did not land. */
    fun putStrings(vararg pairs: Pair<String, String>): Boolean {
        val editor = prefs.edit()
        for ((key, value) in pairs) editor.putString(key, value)
        return editor.commit()
    }

    /** The stored value, or null when there is none. */
    fun getString(key: String): String? = prefs.getString(key, null)

    fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }
}
