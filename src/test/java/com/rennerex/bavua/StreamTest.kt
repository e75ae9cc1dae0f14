/*
 * Drives MainActivity end to end against a TestHost, which serves stream packets and reads each
 * ClientHello, and a TestBackend, which answers and records HTTP calls. Each test opens the
 * activity through openMain and then connects by typing TYPED_HOST, so the host's ports come from
 * NSD. Main-looper time moves only through advance, waitFor and settle, so heartbeats and delayed
 * checks fire only when a test lets the clock run. Every activity opened is kept in opened so that
 * close can destroy it before the host's sockets and the backend server are shut.
 */
package com.rennerex.bavua

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import android.widget.Spinner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Receiving a host's stream through MainActivity, from a host inside the test. */
@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app) }
    private val host = TestHost()
    /**
     * Holds every controller built, including the second launch in the first test, so that each
     * one is paused, stopped and destroyed after the test.
     */
    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun close() {
        opened.forEach { it.pause().stop().destroy() }
        host.close()
        backend.close()
    }

    private fun open() = openMain(backend, host).also { opened += it }.get()

    @Test
    fun typedHostConnectsShowsItsPictureAndIsRemembered() {
        val main = open()
        main.connectTo(TYPED_HOST)
        val client = host.next()
        client.send(packet(spsPps()))
        client.send(packet(ByteArray(0), IDR_FRAME))
        // The first packet's SPS configures the decoder at 1280x720. The second packet has empty
        // metadata and the IDR frame as its payload.
        waitFor { main.textOf(R.id.statusText) == "Connected" && TestDecoder.sizes == listOf("1280x720") }
        // The stats line shows the frame rendered.
        waitFor { advance(1); "dec: 1" in main.textOf(R.id.statsText) }

        // The next launch offers the typed host again.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        // This is a fresh activity with nothing typed, so the address can only come from what the
        // first activity saved after the host delivered.
        assertEquals(TYPED_HOST, next.textOf(R.id.hostInput))
    }

    @Test
    fun touchOnThePictureGoesToTheInputPort() {
        val main = open()
        main.connectTo(TYPED_HOST)
        host.next()
        val view = main.findViewById<View>(R.id.videoSurface)
        var message: ByteArray? = null
        // Events before the input socket is up are dropped, so the tap is repeated until one arrives.
        waitFor {
            // The tap is at a quarter of the width and half the height, so the normalised
            // coordinates expected below are 0.25 and 0.5.
            val x = view.width / 4f
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, view.height / 2f, 0))
            message = host.inputs.poll()
            message != null
        }
        // The message is little-endian: a leading byte, 1 for this down event, then x and y as
        // floats. The remaining bytes of the 18 are not checked.
        val read = ByteBuffer.wrap(message!!).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(1.toByte(), read.get())
        assertEquals(0.25f, read.float, 0.01f)
        assertEquals(0.5f, read.float, 0.01f)
    }

    @Test
    fun extendAndPositionGoIntoTheHelloAndTheSession() {
        backend.on("GET", "/api/subscription") { TestBackend.ok(TestBackend.status("pro")) }
        backend.on("POST", "/api/sessions") { TestBackend.ok(JSONObject().put("sessionId", "s1")) }
        val main = open()
        main.findViewById<View>(R.id.modeExtend).performClick()
        // Spinner index 3 is expected to be the Below position in the hello.
        main.findViewById<Spinner>(R.id.positionSpinner).setSelection(3)
        // Runs the click and selection listeners before connecting, so the hello carries the new
        // choices.
        shadowOf(Looper.getMainLooper()).idle()
        main.connectTo(TYPED_HOST)
        val client = host.next()
        // Mode and position are read from the ClientHello by TestHost.hello.
        assertEquals(DisplayModeKind.Extend.value.toInt(), client.mode)
        assertEquals(DisplayPosition.Below.value.toInt(), client.position)
        client.send(packet(spsPps()))
        waitFor { backend.calls("POST", "/api/sessions").isNotEmpty() }
        assertEquals("extend", backend.calls("POST", "/api/sessions")[0].json().getString("mode"))
    }

    @Test
    fun freePlanRefusesExtendInTheRadioAndTheDialog() {
        // Holds back the subscription reply so that the Extend click lands before the plan is
        // known. The 10 s bound keeps a server thread from waiting forever.
        val plan = CountDownLatch(1)
        backend.on("GET", "/api/subscription") {
            plan.await(10, TimeUnit.SECONDS)
            TestBackend.ok(TestBackend.status("free"))
        }
        val main = open()
        // Extend is chosen before the plan is known; the free plan then takes it back.
        main.findViewById<View>(R.id.modeExtend).performClick()
        plan.countDown()
        waitFor { main.findViewById<RadioButton>(R.id.modeMirror).isChecked }
        assertFalse(main.findViewById<View>(R.id.modeExtend).isEnabled)
        // A long press on the picture opens the mode dialog, whose Extend choices are refused too.
        val surface = main.findViewById<View>(R.id.videoSurface)
        // The DOWN, one second of looper time, and the UP at eventTime 1000 make this a long press
        // rather than a tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        advance(1)
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10f, 10f, 0))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("a long press opens the mode dialog", dialog is AlertDialog)
        (dialog as AlertDialog).listView.performItemClick(null, 4, 4L) // Extend, below
        // The item click is refused with this toast rather than taking effect.
        assertEquals(main.getString(R.string.tier_free_extend_disabled), ShadowToast.getTextOfLatestToast())
        main.connectTo(TYPED_HOST)
        // The hello still says Mirror, so neither the radio button nor the dialog left Extend
        // selected.
        assertEquals(DisplayModeKind.Mirror.value.toInt(), host.next().mode)
    }

    @Test
    fun backendSessionStartsBeatsWithFpsAndEnds() {
        backend.on("POST", "/api/sessions") { TestBackend.ok(JSONObject().put("sessionId", "s1")) }
        backend.on("POST", "/api/sessions/s1/heartbeat") { TestBackend.ok() }
        backend.on("POST", "/api/sessions/s1/end") { TestBackend.ok() }
        val main = open()
        main.connectTo(TYPED_HOST)
        val client = host.next()
        client.send(packet(spsPps()))
        waitFor { ShadowLog.getLogsForTag("DisplayGen").any { it.msg == "Session started: s1" } }
        val start = backend.calls("POST", "/api/sessions").single().json()
        assertEquals("mirror", start.getString("mode"))
        // "host-1" is the device ID that nsdFinds gave the host in openMain.
        assertEquals("host-1", start.getString("hostDeviceId"))

        // Two frames a second; the heartbeat comes 30 s after the start, with the frames of the last second.
        val beats = { backend.calls("POST", "/api/sessions/s1/heartbeat") }
        // Each pass of the loop is one second. Two frames are sent, then the loop waits until the
        // running total reaches 2*(second+1), for example 2 after second 0 and 60 after second 29,
        // and then moves the clock one second.
        repeat(30) { second ->
            if (second == 29) {
                // At 29 s no heartbeat may have gone out yet. settle first lets any in-flight
                // heartbeat call finish, so an early one would be seen.
                settle("startSessionHeartbeat")
                assertTrue(beats().isEmpty())
            }
            repeat(2) { client.send(packet(ByteArray(0), IDR_FRAME)) }
            waitFor { TestDecoder.frames.get() == 2 * (second + 1) }
            advance(1)
        }
        waitFor { beats().isNotEmpty() }
        // Two frames were queued in the last second, so fps must be exactly 2.0.
        assertEquals(2.0, beats()[0].json().getDouble("fps"), 0.0)

        // Dropping the stream connection ends the stream, and the app then posts the session's
        // end.
        client.socket.close()
        waitFor { backend.calls("POST", "/api/sessions/s1/end").isNotEmpty() }
    }

    @Test
    fun hostThatDeliveredIsSavedAndReportedAsPairing() {
        backend.on("POST", "/api/pairings") { TestBackend.ok() }
        val main = open()
        main.connectTo(TYPED_HOST)
        host.next().send(packet(spsPps()))
        waitFor { backend.calls("POST", "/api/pairings").isNotEmpty() }
        assertEquals("host-1", backend.calls("POST", "/api/pairings")[0].json().getString("hostDeviceId"))
        // host.port is the stream port that NSD reported, so it is saved alongside the typed
        // address.
        val saved = app.getSharedPreferences("displaygen", Context.MODE_PRIVATE)
        assertEquals(TYPED_HOST, saved.getString("last_host_address", null))
        assertEquals(host.port, saved.getInt("last_stream_port", 0))
    }
}
