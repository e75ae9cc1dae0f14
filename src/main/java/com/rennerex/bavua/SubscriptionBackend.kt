package com.rennerex.bavua

/**
 * The backend calls the subscription screen depends on.
 */
interface SubscriptionBackend
{
	val isLoggedIn: Boolean

	// Failures come back inside Result, so callers handle them without catching.
	fun getSubscriptionStatus(): Result<SubscriptionStatus>

	fun submitGooglePurchase(purchaseToken: String, productId: String): Result<Unit>
}
