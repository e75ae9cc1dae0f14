package com.rennerex.bavua

/**
 * The transport a ClientHello carries: its kind and whether multipath is on.
 */
data class TransportDescriptor(
    val kind: TransportKind,
    val multipathEnabled: Boolean,
)
