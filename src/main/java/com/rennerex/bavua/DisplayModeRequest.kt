package com.rennerex.bavua

/**
 * Asks for a display mode, with the resolution and position preferred for it.
 */
data class DisplayModeRequest(
    val mode: DisplayModeKind,
    val preferredResolution: Resolution,
    val preferredPosition: DisplayPosition,
)
