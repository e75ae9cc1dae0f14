package com.rennerex.bavua

/** Thrown when the user's session has ended. */
class AuthException : Exception("Your session has ended. Please sign in again.")
