package com.rennerex.bavua

import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The rules the stream rests on: framing, SPS sizes, and the backend session's refusals. */
@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    private val backend = TestBackend().apply { pointApp(RuntimeEnvironment.getApplication()) }
    private val host = TestHost()
    private lateinit var main: ActivityController<MainActivity>

    @After
    fun close() {
        if (::main.isInitialized) main.pause().stop().destroy()
        host.close()
        backend.close()
    }

    private fun open() = openMain(backend, host).also { main = it }.get()

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun badPacketsAreSkippedAndTheSpsSetsTheDecoderSize() {
        open().connectTo(TYPED_HOST)
        val client = host.next()
        // Lengths out of range, a packet shorter than its metadata-length field, metadata lengths
        // past the end or negative.
        client.send(u32(0) + u32(10_000_001) + u32(2) + "0000".hexBytes() +
            packet(spsPps(), metaLen = spsPps().size + 1) + packet(spsPps(), IDR_FRAME, metaLen = -1))
        waitFor { "Bad metadata length (-1)" in main.get().textOf(R.id.logText) }
        // None of these was a valid packet, so the host is not taken as delivering yet.
        assertFalse(logged("ReconnectionManager", "Recorded"))

        // Metadata-only packets configure the decoder: a repeat changes nothing; a high-profile,
        // interlaced SPS with a scaling list is cropped on all four sides to 1366x768; 4112x240 is
        // out of range both ways and falls back to 1920x1080.
        listOf(SPS_720, SPS_720, "67640028ad84407402b064d159d0", "6742001ff400808fc8")
            .forEach { client.send(packet(spsPps(it))) }
        waitFor { TestDecoder.sizes.size == 3 }
        assertEquals(listOf("1280x720", "1366x768", "1920x1080"), TestDecoder.sizes)
        waitFor { logged("ReconnectionManager", "Recorded connection") }
    }

    @Test
    fun aSessionTheBackendNoLongerKnowsIsNotKeptUp() {
        backend.on("POST", "/api/sessions") { TestBackend.ok(JSONObject().put("sessionId", "s1")) }
        backend.on("POST", "/api/sessions/s1/heartbeat") { TestBackend.error(404, "SESSION_NOT_FOUND") }
        open().connectTo(TYPED_HOST)
        val client = host.next()
        client.send(packet(spsPps()))
        waitFor { logged("DisplayGen", "Session started: s1") }
        advance(30)
        waitFor { backend.calls("POST", "/api/sessions/s1/heartbeat").size == 1 }
        settle("startSessionHeartbeat")
        advance(30)
        settle("startSessionHeartbeat")
        assertEquals(1, backend.calls("POST", "/api/sessions/s1/heartbeat").size)

        client.socket.close()
        waitFor { main.get().textOf(R.id.statusText).startsWith("Reconnecting") }
        settle("stopStreamReceiver")
        assertTrue(backend.calls("POST", "/api/sessions/s1/end").isEmpty())
    }

    @Test
    fun noSubscriptionStopsSessionsAndGivesThePlanHint() {
        backend.on("GET", "/api/subscription") { TestBackend.ok(TestBackend.status("free")) }
        backend.on("POST", "/api/sessions") { TestBackend.error(403, "SUBSCRIPTION_REQUIRED") }
        open().connectTo(TYPED_HOST)
        host.next().send(packet(spsPps()))
        val hint = main.get().getString(R.string.plan_hint_none)
        val shown = ArrayList<View>()
        waitFor {
            main.get().window.decorView.findViewsWithText(shown, hint, View.FIND_VIEWS_WITH_TEXT)
            shown.isNotEmpty()
        }

        // The next stream does not ask again.
        main.get().connectTo(TYPED_HOST)
        host.next().send(packet(spsPps()))
        waitFor { ShadowLog.getLogsForTag("ReconnectionManager").count { "Recorded" in it.msg } == 2 }
        settle("startBackendSession")
        assertEquals(1, backend.calls("POST", "/api/sessions").size)
    }
}
