/*
 * Drops log calls below minLevel and turns each kept call into a one-line JSON entry with a UTC
 * timestamp, level, tag, message and extras. The latest 200 entries stay in an in-memory queue for
 * getRecentLogs, and the tag and message also go to the platform log.
 */
package com.rennerex.bavua

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue

import org.json.JSONObject

object AppLogger {

    enum class Level(val priority: Int) {
        DEBUG(0), INFO(1), WARN(2), ERROR(3)
    }

    private const val TAG = "Bavua"
    private const val MAX_BUFFER_SIZE = 200
    private val logBuffer = ConcurrentLinkedQueue<String>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    var minLevel: Level = Level.INFO

    fun debug(tag: String, message: String, extra: Map<String, Any?>? = null) =
        log(Level.DEBUG, tag, message, extra)

    fun info(tag: String, message: String, extra: Map<String, Any?>? = null) =
        log(Level.INFO, tag, message, extra)

    fun warn(tag: String, message: String, extra: Map<String, Any?>? = null) =
        log(Level.WARN, tag, message, extra)

    /**
     * Adds the throwable's message and the first 500 characters of its stack trace to a copy of
     * extra, overwriting any caller keys named error or stackTrace.
     */
    fun error(tag: String, message: String, error: Throwable? = null, extra: Map<String, Any?>? = null) {
        val errorExtra = (extra ?: emptyMap()).toMutableMap()
        if (error != null) {
            errorExtra["error"] = error.message ?: "unknown"
            errorExtra["stackTrace"] = error.stackTraceToString().take(500)
        }
        log(Level.ERROR, tag, message, errorExtra)
    }

    private fun log(level: Level, tag: String, message: String, extra: Map<String, Any?>?) {
        // Example: with minLevel WARN (2), a DEBUG (0) or INFO (1) call returns here before
        // anything is built or buffered.
        if (level.priority < minLevel.priority) return

        val structured = JSONObject().apply {
            // SimpleDateFormat is not thread-safe, so threads logging at once take turns.
            put("timestamp", synchronized(dateFormat) { dateFormat.format(Date()) })
            put("level", level.name.lowercase())
            put("tag", tag)
            put("message", message)
            extra?.forEach { (k, v) -> put(k, v) }
        }

        // Keep the most recent structured entries in memory
        logBuffer.add(structured.toString())
        // Trimming runs after the add, so concurrent callers can briefly push the size past 200
        // before these polls drop the oldest entries.
        while (logBuffer.size > MAX_BUFFER_SIZE) {
            logBuffer.poll()
        }

        // Platform log
        when (level) {
            Level.DEBUG -> Log.d(TAG, "[$tag] $message")
            Level.INFO -> Log.i(TAG, "[$tag] $message")
            Level.WARN -> Log.w(TAG, "[$tag] $message")
            Level.ERROR -> Log.e(TAG, "[$tag] $message")
        }
    }

    fun getRecentLogs(): List<String> = logBuffer.toList()

    fun clearBuffer() {
        logBuffer.clear()
    }
}
