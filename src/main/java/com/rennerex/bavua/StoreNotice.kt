/*
 * Defines a closed set of outcomes, at most one of which StoreState keeps in its nullable notice
 * field.
 */
package com.rennerex.bavua

/**
 * One-shot messages a purchase can end with.
 */
sealed interface StoreNotice
{
	// Sealing lets a when over notices be exhaustive without an else branch.
	data object CouldNotStart : StoreNotice
	data class Refused(val message: String) : StoreNotice
	data class Subscribed(val planName: String) : StoreNotice
	data class ChangeRecorded(val planName: String) : StoreNotice
	data object Unconfirmed : StoreNotice
	data object PaymentPending : StoreNotice
	data object PlanActive : StoreNotice
	data object NothingToRestore : StoreNotice
	data object PlayUnreachable : StoreNotice
	data object PlayFailed : StoreNotice
}
