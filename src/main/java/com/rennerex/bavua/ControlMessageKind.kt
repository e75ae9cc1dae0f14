package com.rennerex.bavua

/**
 * Kinds of control plane message, each with its byte value.
 */
enum class ControlMessageKind(val value: Byte) {
    /**
     * Keep each byte distinct and unchanged, since it alone identifies the kind.
     */
    ClientHello(0x01),
    HostAccept(0x02),
    KeepAlive(0x03),
    Error(0x04),
    VideoFormatUpdate(0x05),
    DisplayModeRequest(0x06),
    DisplayArrangementUpdate(0x07),
}
