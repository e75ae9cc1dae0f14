/*
 * Encodes client control messages as little-endian binary frames and sends each frame to an
 * OutputStream with one write and a flush. Each frame starts with a one-byte message kind,
 * followed by fields in a fixed order. Numbers are 16-bit, flags and enum values take one byte,
 * and strings are a 16-bit byte count followed by UTF-8 bytes. A frame is built in a fixed-size
 * ByteBuffer, so one that exceeds the buffer throws before any byte reaches the stream.
 * createDefaultClientHello fills a ClientHello from build info, the app version and decoders found
 * in MediaCodecList.
 */
package com.rennerex.bavua

import android.media.MediaCodecList
import android.os.Build
import java.io.OutputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Control-channel codec for Bavua's Android Client.
 *
 * Serializes client control messages in little-endian byte order.
 */
object ProtocolCodec {

    /**
     * Write a ClientHello to the output stream.
     */
    fun writeClientHello(message: ClientHello, output: OutputStream) {
        // All strings and lists must fit in 4096 bytes; putting past capacity throws
        // BufferOverflowException and leaves output untouched.
        val buffer = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)

        buffer.put(ControlMessageKind.ClientHello.value)
        writeString(buffer, message.deviceId)
        writeString(buffer, message.operatingSystem)
        writeString(buffer, message.appVersion)
        writeStringVector(buffer, message.capabilities.decoders)
        writeStringVector(buffer, message.capabilities.renderers)
        // toShort keeps only the low 16 bits, so a value of 70000 would be sent as 4464.
        buffer.putShort(message.capabilities.maxFps.toShort())
        buffer.putShort(message.capabilities.maxResolution.width.toShort())
        buffer.putShort(message.capabilities.maxResolution.height.toShort())
        buffer.put(message.transport.kind.value)
        // Booleans are sent as a single byte, 1 for true and 0 for false.
        buffer.put(if (message.transport.multipathEnabled) 1 else 0)
        writeOptionalString(buffer, message.auth.clientCertificateFingerprint)
        buffer.put(if (message.auth.pinRequired) 1 else 0)
        // These four fields use the same layout that writeDisplayModeRequest sends after its kind
        // byte.
        buffer.put(message.displayRequest.mode.value)
        buffer.putShort(message.displayRequest.preferredResolution.width.toShort())
        buffer.putShort(message.displayRequest.preferredResolution.height.toShort())
        buffer.put(message.displayRequest.preferredPosition.value)

        (buffer as Buffer).flip()
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        output.write(bytes)
        output.flush()
    }

    /**
     * Write a DisplayModeRequest to the output stream.
     */
    fun writeDisplayModeRequest(request: DisplayModeRequest, output: OutputStream) {
        // The frame is 7 bytes (kind, mode, width, height, position), so 32 bytes leave spare
        // room.
        val buffer = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(ControlMessageKind.DisplayModeRequest.value)
        buffer.put(request.mode.value)
        buffer.putShort(request.preferredResolution.width.toShort())
        buffer.putShort(request.preferredResolution.height.toShort())
        buffer.put(request.preferredPosition.value)

        (buffer as Buffer).flip()
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        output.write(bytes)
        output.flush()
    }

    private fun writeString(buffer: ByteBuffer, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The prefix counts UTF-8 bytes, not characters; for example, "abc" encodes as 03 00 61 62
        // 63.
        buffer.putShort(bytes.size.toShort())
        buffer.put(bytes)
    }

    private fun writeStringVector(buffer: ByteBuffer, items: List<String>) {
        // The element count comes before the elements, so an empty list writes just two zero
        // bytes.
        buffer.putShort(items.size.toShort())
        for (item in items) {
            writeString(buffer, item)
        }
    }

    private fun writeOptionalString(buffer: ByteBuffer, value: String?) {
        // A presence byte lets the reader tell null apart from an empty string.
        if (value == null) {
            buffer.put(0)
        } else {
            buffer.put(1)
            writeString(buffer, value)
        }
    }

    /**
     * Create a default ClientHello with proper capabilities for Android.
     */
    fun createDefaultClientHello(
        deviceId: String,
        displayMode: DisplayModeKind,
        preferredPosition: DisplayPosition,
        preferredWidth: Int = 1920,
        preferredHeight: Int = 1080,
        transportKind: TransportKind = TransportKind.Wifi,
    ): ClientHello {
        // The OS string combines the release name and SDK level, for example "Android 14 (API
        // 34)".
        val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val appVersion = BuildConfig.VERSION_NAME

        // Discover available decoders
        val decoders = getAvailableDecoders()

        // Standard renderers on Android
        val renderers = listOf("SurfaceView")

        // These limits of 60 fps and 3840x2160 are fixed and do not depend on what the device
        // reports.
        val capabilities = CapabilityDescriptor(
            decoders = decoders,
            renderers = renderers,
            maxFps = 60,
            maxResolution = Resolution(3840, 2160),
        )

        val transport = TransportDescriptor(
            kind = transportKind,
            multipathEnabled = false,
        )

        // With no fingerprint, the optional field is encoded as a single zero byte.
        val auth = AuthDescriptor(
            clientCertificateFingerprint = null,
            pinRequired = false,
        )

        val displayRequest = DisplayModeRequest(
            mode = displayMode,
            preferredResolution = Resolution(preferredWidth, preferredHeight),
            preferredPosition = preferredPosition,
        )

        return ClientHello(
            deviceId = deviceId,
            operatingSystem = osVersion,
            appVersion = appVersion,
            capabilities = capabilities,
            transport = transport,
            auth = auth,
            displayRequest = displayRequest,
        )
    }

    /**
     * Get available video decoders from MediaCodecList.
     */
    private fun getAvailableDecoders(): List<String> {
        val decoders = mutableListOf<String>()
        // If querying MediaCodecList throws, the result falls back to the single entry video/avc.
        try {
            val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            for (codecInfo in codecList.codecInfos) {
                // Only decoders are considered; encoders are skipped.
                if (codecInfo.isEncoder) continue
                for (type in codecInfo.supportedTypes) {
                    // Each MIME type gets a case-insensitive substring test, so both video/avc and
                    // video/hevc match.
                    if (type.contains("avc", ignoreCase = true) ||
                        type.contains("hevc", ignoreCase = true) ||
                        type.contains("h264", ignoreCase = true) ||
                        type.contains("h265", ignoreCase = true)
                    ) {
                        decoders.add(codecInfo.name)
                        // break adds each codec name only once, even if it supports several
                        // matching types.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Fallback
            decoders.add("video/avc")
        }
        // Only the first ten matches, in MediaCodecList order, are reported.
        return decoders.take(10)
    }
}
