package com.rennerex.bavua

import java.time.Instant
import java.time.format.DateTimeParseException

import org.json.JSONObject

internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

/**
 * A value that is not an ISO-8601 instant yields null instead of throwing.
 */
internal fun JSONObject.instantOrNull(key: String): Instant? = try {
    stringOrNull(key)?.let(Instant::parse)
} catch (_: DateTimeParseException) {
    null
}
