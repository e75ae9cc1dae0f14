package com.rennerex.bavua

/**
 * Where one display sits relative to another.
 */
enum class DisplayPosition(val value: Byte) {
    LeftOf(0),
    RightOf(1),
    Above(2),
    Below(3);

    companion object {
        /**
         * Looks up by declaration order; an ordinal outside 0 to 3 throws.
         */
        fun fromOrdinal(ordinal: Int): DisplayPosition = values()[ordinal]
    }
}
