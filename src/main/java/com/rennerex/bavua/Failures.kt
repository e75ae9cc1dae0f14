/*
 * Turns a failure into user-facing text, using an API error's own message when it has one and
 * network error text for null or unrecognised errors.
 */
package com.rennerex.bavua

import android.content.Context

fun Context.messageFor(error: Throwable?): String = when (error) {
    is ApiException -> error.message ?: getString(R.string.error_network)
    is AuthException -> getString(R.string.error_session_ended)
    is SessionStoreException -> getString(R.string.error_store_session)
    else -> getString(R.string.error_network)
}
