package com.rennerex.bavua

/**
 * The transport a [TransportDescriptor] names, with its byte value.
 */
enum class TransportKind(val value: Byte) {
    /**
     * Keep the byte unchanged, since it alone stands for the transport on the wire.
     */
    Wifi(0),
}
