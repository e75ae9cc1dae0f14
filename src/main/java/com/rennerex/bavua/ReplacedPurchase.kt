package com.rennerex.bavua

/** The held purchase a plan change replaces, and how Play is to charge for the change. */
data class ReplacedPurchase(
    val purchaseToken: String,
    val oldProductId: String,
    val mode: Replacement,
)
