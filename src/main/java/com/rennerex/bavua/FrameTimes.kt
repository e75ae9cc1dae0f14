package com.rennerex.bavua

/**
 * Presentation timestamps written onto the stream.
 *
 * Each timestamp follows the clock, but is always at least one microsecond
 * later than the previous one.
 */
class FrameTimes(
    private val nanoTime: () -> Long = System::nanoTime,
) {
    private var lastUs = 0L

    /**
     * The next timestamp, in microseconds.
     */
    fun next(): Long {
        // If the clock repeats or steps back, the value still rises by one. For example, two reads
        // at 5000 µs give 5000 then 5001.
        lastUs = maxOf(nanoTime() / 1000, lastUs + 1)
        return lastUs
    }
}
