package com.rennerex.bavua

/** A purchase Play holds on this device, with what the backend made of it; null until claimed. */
data class HeldPurchase(
    val purchase: PlayPurchase,
    val claim: Claim?,
)
