package com.rennerex.bavua

/**
 * A picture size in pixels.
 */
data class Resolution(
    val width: Int,
    val height: Int,
)
