package com.rennerex.bavua

/**
 * The display mode asked for in a [DisplayModeRequest].
 */
enum class DisplayModeKind(val value: Byte) {
    /**
     * Keep each byte distinct and unchanged, since it stands for the mode.
     */
    Mirror(0),

    Extend(1),
}
