package com.rennerex.bavua

/**
 * Holds at most one decoder output buffer index: a newer index replaces the one held.
 *
 * Not thread-safe; each decoder output thread makes its own.
 */
class NewestFrame {
    private var held: Int? = null

    /**
     * Holds [index] and returns the index it replaces, or null when none was held. The caller
     * releases the replaced buffer without rendering it.
     */
    fun offer(index: Int): Int? {
        val replaced = held
        held = index
        return replaced
    }

    /**
     * Returns the held index, or null when none is held, and leaves nothing held.
     */
    fun take(): Int? {
        val newest = held
        held = null
        return newest
    }
}
