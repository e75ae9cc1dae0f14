/*
 * Holds the capture settings for a stream and derives them from a tier string, capping each screen
 * dimension at that tier's limit.
 */
package com.rennerex.bavua

data class CodecConfig(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateKbps: Int,
) {
    companion object {
        /**
         * Any tier other than "business" or "pro" gets the lowest settings; for example, "pro" on
         * a 2400x1080 screen yields 1920x1080 at 60 fps and 8000 kbps.
         */
        fun forTier(tier: String, screenWidth: Int, screenHeight: Int): CodecConfig {
            return when (tier) {
                "business" -> CodecConfig(
                    width = minOf(screenWidth, 3840),
                    height = minOf(screenHeight, 2160),
                    fps = 60,
                    bitrateKbps = 20_000,
                )
                "pro" -> CodecConfig(
                    width = minOf(screenWidth, 1920),
                    height = minOf(screenHeight, 1080),
                    fps = 60,
                    bitrateKbps = 8_000,
                )
                else -> CodecConfig(
                    width = minOf(screenWidth, 1280),
                    height = minOf(screenHeight, 720),
                    fps = 30,
                    bitrateKbps = 4_000,
                )
            }
        }

        /**
         * The mask clears the lowest bit, so odd values round down: 1081 becomes 1080.
         */
        fun alignToEven(value: Int): Int = value and 0x7FFFFFFE // Ensure even number
    }
}
