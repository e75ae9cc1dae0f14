/*
 * Tests three things: screen sharing from MainActivity, HostService started with no projection
 * behind it, and BroadcastServer's framing over a real loopback socket. main signs in on a tier,
 * then serves the plan and the host removal. It gives the active network a LAN address by
 * reflection, starts MainActivity and waits until the application store holds a subscription. The
 * hosting tests click the share button and answer the capture consent through consent. They then
 * follow the service intents and the PUT and DELETE calls on this device's host path while the
 * main looper is moved forward in time.
 */
package com.rennerex.bavua

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.widget.Button
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Sharing this screen from MainActivity, HostService without a projection, BroadcastServer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w2000dp-h1200dp-mdpi")
class HostingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app) }
    /**
     * The path ends in this device's id, so every PUT and DELETE checked concerns this device.
     */
    private val hosts = "/api/hosts/" + DeviceIdentity.get(app)
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun close() = backend.close()

    /** MainActivity signed in on [tier], with a LAN address to announce, once the plan is read. */
    private fun main(tier: String): MainActivity {
        backend.signIn(app, tier)
        backend.on("GET", "/api/subscription") { TestBackend.ok(TestBackend.status(tier)) }
        backend.on("DELETE", hosts) { TestBackend.ok() }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val link = LinkProperties()
        // addLinkAddress and this LinkAddress constructor are hidden from the public SDK, so both
        // are reached through reflection.
        LinkProperties::class.java.getMethod("addLinkAddress", LinkAddress::class.java).invoke(
            link,
            LinkAddress::class.java.getConstructor(InetAddress::class.java, Int::class.java)
                .newInstance(InetAddress.getByName("192.168.1.20"), 24),
        )
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits for the subscription to reach the application store. Idling then lets the activity
        // handle it on the main thread.
        waitFor { (app as BavuaApplication).store.state.value.subscription != null }
        looper.idle()
        return main
    }

    private fun MainActivity.share() = findViewById<Button>(R.id.shareScreenButton)

    /** Answers the screen-capture consent with OK; returns the HostService start. */
    private fun consent(main: MainActivity): Intent {
        // The share click must have asked for consent. Its component is compared with the one that
        // createScreenCaptureIntent builds.
        val asked = shadowOf(main).nextStartedActivityForResult
        val pm = app.getSystemService(MediaProjectionManager::class.java)
        assertEquals(pm.createScreenCaptureIntent().component, asked.intent.component)
        // An empty result Intent with RESULT_OK is enough for the activity to go on and start
        // HostService.
        shadowOf(main).receiveResult(asked.intent, RESULT_OK, Intent())
        looper.idle()
        return shadowOf(app).nextStartedService
    }

    @Test
    fun freeTierIsRefused() {
        val main = main("free")
        // On the free tier the click shows the refusal toast and no consent is requested.
        main.share().performClick()
        assertEquals(app.getString(R.string.tier_free_host_disabled), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun paidTierHostsWithItsSettingsAnnouncesAndStops() {
        backend.on("PUT", hosts) { TestBackend.ok() }
        val main = main("pro")
        main.share().performClick()
        // A refused notification permission still leads on to the consent.
        val ask = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        val start = consent(main)
        val m = main.resources.displayMetrics
        // The expected settings are CodecConfig.forTier for pro at this screen's pixel size. The
        // intent carries the bitrate in bits per second, so a 4000 kbps setting would arrive as
        // 4,000,000.
        val c = CodecConfig.forTier("pro", m.widthPixels, m.heightPixels)
        assertEquals(
            listOf(c.width, c.height, c.fps, c.bitrateKbps * 1000),
            listOf("width", "height", "fps", "bitrate").map { start.getIntExtra(it, 0) },
        )
        assertEquals(app.getString(R.string.stop_sharing), main.share().text)
        // One PUT announces the host right away. Two minutes of looper time must bring exactly one
        // more, so the announcement repeats within that span.
        waitFor { backend.calls("PUT", hosts).size == 1 }
        looper.idleFor(Duration.ofMinutes(2))
        waitFor { backend.calls("PUT", hosts).size == 2 }

        // A second click stops HostService, restores the button text and removes the announcement
        // with one DELETE.
        main.share().performClick()
        assertEquals(HostService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.share_screen), main.share().text)
        waitFor { backend.calls("DELETE", hosts).size == 1 }
    }

    @Test
    fun planRefusalStopsAnnouncingAndServiceWithoutProjectionEndsHosting() {
        // Because the permission is granted up front, the click leads straight to the consent.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        backend.on("PUT", hosts) { TestBackend.error(403, "HOST_NOT_ALLOWED") }
        val main = main("business")
        main.share().performClick()
        val start = consent(main)
        // hostAnnouncer is private and is read by reflection. It becomes null once MainActivity
        // drops the announcer after the 403.
        val announcer = MainActivity::class.java.getDeclaredField("hostAnnouncer").apply { isAccessible = true }
        waitFor { announcer.get(main) == null }
        // Four minutes of looper time pass, and the single PUT checked at the end shows that the
        // refused announcement was not retried.
        looper.idleFor(Duration.ofMinutes(4))

        // The service gets the consent's start intent but is built directly, so no projection
        // exists. Afterwards onStopped is null, the button is reset and the host is deleted once.
        Robolectric.buildService(HostService::class.java, start).create().startCommand(0, 1)
        looper.idle()
        assertNull(HostService.onStopped)
        assertEquals(app.getString(R.string.share_screen), main.share().text)
        waitFor { backend.calls("DELETE", hosts).size == 1 }
        assertEquals(1, backend.calls("PUT", hosts).size)
    }

    @Test
    fun broadcastReachesClientsAndDropsDeadOnes() {
        // A free port is taken the same way as above, and BroadcastServer binds it on start.
        val port = ServerSocket(0).use { it.localPort }
        val server = BroadcastServer(port).apply { start() }
        var client: Socket? = null
        // Connection attempts repeat until the server accepts one, and then the server must count
        // exactly one client.
        waitFor { client = runCatching { Socket("127.0.0.1", port) }.getOrNull(); client != null }
        waitFor { server.clientCount == 1 }
        // A frame on the wire is an int of 4 plus the payload length, then an int of the first
        // array's length, then both arrays back to back. Worked: [1,2,3] with [4,5] gives 9, 3 and
        // five bytes. An empty array with [6] gives 5, 0 and one byte.
        server.broadcastFrame(byteArrayOf(1, 2, 3), byteArrayOf(4, 5))
        server.broadcastFrame(ByteArray(0), byteArrayOf(6))
        // A 10,000 ms read timeout makes a missing frame fail the read instead of hanging.
        val input = DataInputStream(client!!.apply { soTimeout = 10_000 }.getInputStream())
        val frames = List(2) {
            val frame = ByteArray(input.readInt() - 4)
            val metaLen = input.readInt()
            input.readFully(frame)
            metaLen to frame.toList()
        }
        assertEquals(listOf(3 to listOf<Byte>(1, 2, 3, 4, 5), 0 to listOf<Byte>(6)), frames)

        client!!.close()
        // A closed peer may only show up on a later write, so 1000-byte frames keep being
        // broadcast until the server drops the client and its count reaches 0.
        waitFor { server.broadcastFrame(ByteArray(0), ByteArray(1000)); server.clientCount == 0 }
        server.stop()
    }
}
