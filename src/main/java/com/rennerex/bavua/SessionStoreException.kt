package com.rennerex.bavua

/** Thrown when the session could not be written to this device's storage. */
class SessionStoreException : Exception("The session could not be saved on this device.")
