package com.rennerex.bavua

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens web pages in the user's browser.
 */
object WebLinks {

    /** Opens [uri] with ACTION_VIEW; false when nothing on the device can open it. */
    fun open(context: Context, uri: Uri): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
