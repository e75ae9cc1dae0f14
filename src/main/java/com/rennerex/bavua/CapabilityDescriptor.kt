/*
 * Lists supported decoders and renderers with maximum frame rate and resolution.
 */
package com.rennerex.bavua

data class CapabilityDescriptor(
    val decoders: List<String>,
    val renderers: List<String>,
    val maxFps: Int,
    val maxResolution: Resolution,
)
