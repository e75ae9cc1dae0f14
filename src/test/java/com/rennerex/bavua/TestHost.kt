package com.rennerex.bavua

import android.graphics.SurfaceTexture
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.widget.TextView
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The typed host's address: loopback, but not 127.0.0.1, which the app takes for USB and does not
 * remember. A typed host gets ports 8999/9200 unless NSD found it, so NSD tells the test's ports.
 */
const val TYPED_HOST = "127.0.0.2"

/**
 * A host inside the test, on loopback: serves the stream as BroadcastServer's wire format does
 * ([u32 length][u32 metaLen][metadata][payload], big-endian), reads each connection's ClientHello
 * and keeps the 18-byte messages that arrive on its input port.
 */
class TestHost(address: String = TYPED_HOST, streamPort: Int = 0) : AutoCloseable {
    /** A stream connection whose ClientHello was read, with its display mode and position. */
    class Client(val socket: Socket, val mode: Int, val position: Int) {
        fun send(bytes: ByteArray) = socket.getOutputStream().run { write(bytes); flush() }
    }

    private val stream = ServerSocket(streamPort, 50, InetAddress.getByName(address))
    private val input = ServerSocket(0, 50, InetAddress.getByName(address))
    private val open = CopyOnWriteArrayList<Socket>()
    val clients = LinkedBlockingQueue<Client>()
    val inputs = LinkedBlockingQueue<ByteArray>()
    val port get() = stream.localPort
    val inputPort get() = input.localPort

    init {
        serve(stream) { clients += hello(it) }
        serve(input) {
            val messages = DataInputStream(it.getInputStream())
            while (true) inputs += ByteArray(18).also(messages::readFully)
        }
    }

    /** The next stream connection (a USB probe, which sends no hello, is not one). */
    fun next(): Client {
        var client: Client? = null
        waitFor { client = clients.poll(); client != null }
        return client!!
    }

    private fun serve(server: ServerSocket, each: (Socket) -> Unit) = thread(isDaemon = true) {
        while (true) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            open += socket
            thread(isDaemon = true) { runCatching { each(socket) } }
        }
    }

    /** Reads a ClientHello as ProtocolCodec.writeClientHello lays it out (little-endian). */
    private fun hello(socket: Socket): Client {
        val i = DataInputStream(socket.getInputStream())
        fun u16() = i.readUnsignedByte() or (i.readUnsignedByte() shl 8)
        fun str() = i.skipNBytes(u16().toLong())
        i.readByte()
        repeat(3) { str() } // device, OS, app version
        repeat(2) { repeat(u16()) { str() } } // decoders, renderers
        i.skipNBytes(8) // max fps, max size, transport, multipath
        if (i.read() == 1) str() // certificate fingerprint
        i.skipNBytes(1) // pin
        val mode = i.readUnsignedByte()
        i.skipNBytes(4) // preferred size
        return Client(socket, mode, i.readUnsignedByte())
    }

    override fun close() {
        stream.close()
        input.close()
        open.forEach { it.close() }
    }
}

fun String.hexBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

fun u32(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

/** One packet: [length = 4 + metadata + payload][metaLen][metadata][payload]. */
fun packet(meta: ByteArray, payload: ByteArray = ByteArray(0), metaLen: Int = meta.size) =
    u32(4 + meta.size + payload.size) + u32(metaLen) + meta + payload

/** A real baseline SPS for 1280x720. */
const val SPS_720 = "6742001ff402802dc8"

/** Annex B metadata: the SPS and a PPS. */
fun spsPps(sps: String = SPS_720) = "00000001${sps}0000000168ce3880".hexBytes()

/** A frame holding an IDR slice (NAL type 5). */
val IDR_FRAME = "0000000165888400aabbcc".hexBytes()

/** The decoder's part, played by Robolectric's ShadowMediaCodec: keeps each size configured, counts frames queued. */
object TestDecoder {
    val sizes = CopyOnWriteArrayList<String>()
    val frames = AtomicInteger()

    fun install() {
        sizes.clear()
        frames.set(0)
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16,
            object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    output.put(input)
                    frames.incrementAndGet()
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                    sizes += "${format.getInteger(MediaFormat.KEY_WIDTH)}x${format.getInteger(MediaFormat.KEY_HEIGHT)}"
                }
            }))
    }
}

/** The network's part in NSD: each discovery running finds [name], resolved to [address] with these ports and ID. */
fun nsdFinds(name: String, address: String, port: Int, inputPort: Int, id: String) {
    val nsd = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))
    val info = NsdServiceInfo().apply { serviceName = name; serviceType = NetworkDiscovery.SERVICE_TYPE }
    nsd.getDiscoveryListeners(NetworkDiscovery.SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
    info.host = InetAddress.getByName(address)
    info.port = port
    info.setAttribute(NetworkDiscovery.TXT_INPUT_PORT, "$inputPort")
    info.setAttribute(NetworkDiscovery.TXT_DEVICE_ID, id)
    nsd.getResolveListeners(info)!!.forEach { it.onServiceResolved(info) }
}

fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/**
 * Opens MainActivity for a signed-in user, lets 2 s pass (past its delayed idle check), lets NSD
 * find [host] and gives the video view its surface, as the system does once the window is shown
 * (Robolectric's SurfaceView never creates one). The decoder is installed first.
 */
fun openMain(backend: TestBackend, host: TestHost?): ActivityController<MainActivity> {
    TestDecoder.install()
    backend.signIn(RuntimeEnvironment.getApplication())
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    advance(2)
    host?.let { nsdFinds("host", TYPED_HOST, it.port, it.inputPort, "host-1") }
    val surface = Surface(SurfaceTexture(0))
    val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
        override fun getSurface() = surface
    }
    val view = controller.get().findViewById<SurfaceView>(R.id.videoSurface)
    shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
    return controller
}

fun MainActivity.connectTo(address: String) {
    findViewById<TextView>(R.id.hostInput).text = address
    findViewById<android.view.View>(R.id.connectButton).performClick()
}

fun MainActivity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Waits until no worker thread is still in code named [name] (a fire-and-forget backend call),
 * then runs what it posted to the main thread: what it did is then done, or it never happened.
 */
fun settle(name: String) {
    waitFor {
        Thread.getAllStackTraces().none { (t, stack) -> t != Thread.currentThread() && stack.any { name in "$it" } }
    }
    shadowOf(Looper.getMainLooper()).idle()
}
