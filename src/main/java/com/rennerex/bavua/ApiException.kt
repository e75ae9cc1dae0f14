/*
 * Carries a failed API call's HTTP status and optional error code; each flag is true only for a
 * 403 whose code matches a fixed string, so a null code never matches.
 */
package com.rennerex.bavua

// --- Exceptions ----------------------------------------------

class ApiException(
    val statusCode: Int,
    val code: String?,
    message: String,
) : Exception(message) {

    val isPlanRestriction: Boolean
        get() = statusCode == 403 && code in PLAN_RESTRICTION_CODES

    val isSubscriptionRequired: Boolean
        get() = statusCode == 403 && code == "SUBSCRIPTION_REQUIRED"

    val isDeviceLimit: Boolean
        get() = statusCode == 403 && code == "DEVICE_LIMIT"

    private companion object {
        /**
         * Subscription and device-limit codes are in this set too, so those flags overlap with
         * isPlanRestriction.
         */
        val PLAN_RESTRICTION_CODES = setOf(
            "SUBSCRIPTION_REQUIRED",
            "TIER_REQUIRED",
            "SESSION_LIMIT",
            "DEVICE_LIMIT",
            "HOST_NOT_ALLOWED",
            "HOST_LIMIT",
        )
    }
}
