package com.rennerex.bavua

/**
 * The signed-in user's profile as the backend reports it. [name] is empty when the account has
 * none.
 */
data class UserInfo(
    val name: String,
    val email: String,
    val effectiveTier: String,
    val deviceCount: Int,
)
