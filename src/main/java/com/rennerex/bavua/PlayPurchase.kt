package com.rennerex.bavua

/** One Play Console purchase. */
data class PlayPurchase(
    val purchaseToken: String,
    val productId: String,
    /** payment received */
    val isPurchased: Boolean,
    /** Play has suspended the purchase */
    val isSuspended: Boolean = false,
)
