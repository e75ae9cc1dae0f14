/*
 * Robolectric tests cover the device heartbeat that MainActivity and HeartbeatService send, with a
 * signed-in TestBackend. The heartbeat path is built from this device's DeviceIdentity. One test
 * answers DEVICE_NOT_FOUND until a registration has been posted, and expects heartbeat,
 * registration and heartbeat in that order. Another refuses with DEVICE_LIMIT and expects a single
 * plan hint whose see-plans link opens the paywall. The third holds the first heartbeat unanswered
 * across onStop and checks that only one schedule of heartbeats continues.
 */
package com.rennerex.bavua

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwner
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Device presence from the main screen, and the plan hint a refusal gives. */
@RunWith(RobolectricTestRunner::class)
class PresenceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = TestBackend().apply { pointApp(app); signIn(app) }
    /**
     * Evaluated once at construction; the test assumes DeviceIdentity.get returns the same ID when
     * MainActivity calls it later.
     */
    private val heartbeat = "/api/devices/${DeviceIdentity.get(app)}/heartbeat"

    @After
    fun close() = backend.close()

    /** The text view showing [text] under [view], if any. */
    private fun shown(view: View, text: Int): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == app.getString(text) }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shown(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun unknownDeviceRegistersAndReportsAgain() {
        backend.on("POST", heartbeat) {
            // The answer depends on the call log: 404 until a registration POST has been recorded,
            // then success.
            if (backend.calls("POST", "/api/devices").isEmpty()) TestBackend.error(404, "DEVICE_NOT_FOUND")
            else TestBackend.ok()
        }
        backend.on("POST", "/api/devices") { TestBackend.ok() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { backend.calls("POST", heartbeat).size == 2 }
        // Keeps only device calls, in the order the backend received them.
        val order = backend.calls.map { it.path }.filter { it.startsWith("/api/devices") }
        assertEquals(listOf(heartbeat, "/api/devices", heartbeat), order.take(3))
        assertEquals(DeviceIdentity.get(app), backend.calls("POST", "/api/devices").single().json().getString("deviceId"))
    }

    @Test
    fun deviceLimitGivesOnePlanHint() {
        // Every heartbeat is refused for the device limit.
        backend.on("POST", heartbeat) { TestBackend.error(403, "DEVICE_LIMIT") }
        backend.on("GET", "/api/subscription") { TestBackend.ok(TestBackend.status()) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = main.findViewById<ViewGroup>(android.R.id.content)
        // The see-plans link appears once the refusal and the subscription status have both been
        // handled.
        waitFor { shown(content, R.string.see_plans) != null }
        assertNotNull(shown(content, R.string.plan_hint_devices))

        // A later refusal gives no second hint.
        main.onRefusedForPlan(ApiException(403, "SUBSCRIPTION_REQUIRED", "refused"))
        // Runs any posted UI work, so a second hint would already be on screen before the
        // assertion.
        shadowOf(main.mainLooper).idle()
        assertNull(shown(content, R.string.plan_hint_none))

        shown(content, R.string.see_plans)!!.performClick()
        // The link starts the paywall.
        assertEquals(PaywallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun goingToBackgroundDuringAHeartbeatKeepsOneChain() {
        // Holds the first heartbeat's response until the test releases it.
        val answer = CountDownLatch(1)
        backend.on("POST", heartbeat) { answer.await(); TestBackend.ok() }
        // The empty lambda ignores whatever callback HeartbeatService makes.
        val service = HeartbeatService(ApiClient(app)) {}
        service.start("192.168.1.20", false)
        waitFor { backend.calls("POST", heartbeat).size == 1 }

        // The app goes to the background while the first heartbeat is still unanswered.
        service.onStop(ProcessLifecycleOwner.get())
        // The response reaches the service only after it has already been told to stop.
        answer.countDown()
        // Gives the backend thread time to deliver the answer before the clock moves.
        Thread.sleep(500)
        // Moves the main looper's clock 61 s ahead so any delayed next heartbeat becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor { backend.calls("POST", heartbeat).size >= 2 }
        // Leaves time for a duplicate chain to show up as extra calls before stopping.
        Thread.sleep(500)
        service.stop()
        // Two calls mean one chain: one scheduled follow-up, not two.
        assertEquals(2, backend.calls("POST", heartbeat).size)
    }
}
