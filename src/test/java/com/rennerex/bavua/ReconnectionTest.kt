package com.rennerex.bavua

import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Where the app reconnects to. Addresses from 203.0.113.0/24 (documentation only) are never
 * connected to: findBestHost only connects for its USB probe, to 127.0.0.1:8999, the port the app
 * fixes for USB; a server there is the only way to play a USB host.
 */
@RunWith(RobolectricTestRunner::class)
class ReconnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app) }

    @After
    fun close() = backend.close()

    @Test
    fun sourcesComeInOrderAndThisDeviceIsNeverChosen() {
        backend.signIn(app)
        var pairedIp = "203.0.113.2"
        backend.on("GET", "/api/pairings/match") {
            TestBackend.ok(JSONObject().put("host", JSONObject().put("localIp", pairedIp)
                .put("streamPort", 7001).put("inputPort", 7002).put("hostDeviceId", "paired-host")))
        }
        val discovery = NetworkDiscovery(app).apply { startDiscovery() }
        val manager = ReconnectionManager(app, ApiClient(app), discovery)
        fun best() = runBlocking { manager.findBestHost() }
            ?.run { "$source $address:$streamPort/$inputPort $hostDeviceId" }

        nsdFinds("found", "203.0.113.1", 6001, 6002, "nsd-host")
        manager.recordConnection(manager.targetFor("203.0.113.3"))
        manager.enteredHost = "203.0.113.4"
        ServerSocket(8999, 1, InetAddress.getLoopbackAddress()).use {
            assertEquals("usb 127.0.0.1:8999/9200 usb", best())
        }
        assertEquals("nsd 203.0.113.1:6001/6002 nsd-host", best())
        // Each source in turn names this device: by its ID, its own network address, the wildcard
        // address, a loopback address.
        nsdFinds("found", "203.0.113.1", 6001, 6002, DeviceIdentity.get(app))
        assertEquals("paired 203.0.113.2:7001/7002 paired-host", best())
        pairedIp = LocalNetwork.addresses().first { it is Inet4Address && !it.isLoopbackAddress }.hostAddress!!
        assertEquals("saved 203.0.113.3:8999/9200 203.0.113.3", best())
        manager.recordConnection(manager.targetFor("0.0.0.0"))
        assertEquals("manual 203.0.113.4:8999/9200 203.0.113.4", best())
        manager.enteredHost = "127.0.0.1"
        assertNull(best())
    }

    @Test
    fun aStreamErrorReconnectsWithBackoff() {
        TestHost("127.0.0.1", 8999).use { usb ->
            val main = openMain(backend, null)
            try {
                main.get().connectTo("127.0.0.1")
                val status = { main.get().textOf(R.id.statusText) }
                // The host drops the stream before a packet: waits of 1 s, then 2 s.
                usb.next().socket.close()
                waitFor { status() == "Reconnecting in 1s..." }
                advance(1)
                usb.next().socket.close()
                waitFor { status() == "Reconnecting in 2s..." }
                advance(2)
                // A stream that delivered resets the wait to 1 s.
                usb.next().run { send(packet(spsPps())); socket.close() }
                waitFor { status() == "Reconnecting in 1s..." }
            } finally {
                main.pause().stop().destroy()
            }
        }
    }
}
