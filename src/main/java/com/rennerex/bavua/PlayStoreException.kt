/*
 * An Exception whose failure property holds the PlayFailure kind alongside its message.
 */
package com.rennerex.bavua

class PlayStoreException(val failure: PlayFailure, message: String?) : Exception(message)
