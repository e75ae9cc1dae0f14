package com.rennerex.bavua

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Manages periodic heartbeat requests to the backend.
 * Sends heartbeats every 30 seconds in the foreground, carrying the connection type.
 *
 * - Lifecycle-aware: Backs off in background (60s interval), restores in foreground
 * - Handles 404 responses: Automatically calls registerDevice if needed
 * - Graceful failure handling: Logs errors but doesn't crash the app
 */
class HeartbeatService(
    private val apiClient: ApiClient,
    private val onRefusedForPlan: (ApiException) -> Unit,
) : DefaultLifecycleObserver {
    /**
     * Scheduling and lifecycle observer changes run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var running = false

    // When a report from reportBeforeConnecting was last left unanswered; for
    // UNANSWERED_FOR_MS after it, reports are still sent but not waited on.
    @Volatile
    private var unansweredAtMs: Long? = null

    // The address last accepted by the backend and when it was.
    @Volatile
    private var reportedIp: String? = null
    @Volatile
    private var reportedAtMs: Long = 0

    @Volatile
    private var currentIntervalMs: Long = HEARTBEAT_INTERVAL_FOREGROUND_MS

    // True while the app is in the foreground.
    @Volatile
    private var isInForeground = true
    
    // Either "usb" or "wifi", as sent with each heartbeat.
    @Volatile
    private var connectionType: String = "wifi"

    companion object {
        private const val TAG = "HeartbeatService"
        private const val HEARTBEAT_INTERVAL_FOREGROUND_MS = 30_000L
        private const val HEARTBEAT_INTERVAL_BACKGROUND_MS = 60_000L
        private const val UNANSWERED_FOR_MS = 30_000L

        // How long reportBeforeConnecting waits for its report to be answered.
        private const val REPORT_WAIT_MS = 3_000L
    }

    private var heartbeatRunnable: Runnable? = null

    /**
     * Starts sending heartbeats to the backend.
     *
     * @param localIp The device's local IP address, sent with each heartbeat.
     * @param overUsb Whether the connection type is reported as "usb" rather than "wifi".
     */
    fun start(localIp: String?, overUsb: Boolean) {
        // The address and type are updated even when already running or refused, so the next
        // heartbeat uses them.
        this.localIp = localIp
        this.connectionType = if (overUsb) "usb" else "wifi"
        if (running || unavailableOnPlan) return
        
        running = true
        currentIntervalMs = HEARTBEAT_INTERVAL_FOREGROUND_MS
        isInForeground = true

        Log.i(TAG, "Heartbeat started")

        // Posted because lifecycle observers must be added on the main thread, and start may be
        // called from elsewhere.
        handler.post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }

        // Send the first heartbeat on a background thread to avoid blocking the main thread
        Thread {
            performHeartbeat()
            if (running) {
                handler.post { scheduleNext() }
            }
        }.start()
    }

    /**
     * The address sent with each heartbeat.
     */
    @Volatile
    private var localIp: String? = null

    // Sends a heartbeat with the given address before a connection is made and
    // waits up to REPORT_WAIT_MS for it to be answered. The wait is skipped
    // while an earlier report is still recently unanswered.
    fun reportBeforeConnecting(localIp: String?, overUsb: Boolean) {
        // A null address sends nothing and waits for nothing.
        localIp ?: return
        if (unavailableOnPlan) return

        // Skip an address the backend accepted within the last interval.
        val now = SystemClock.elapsedRealtime()
        if (
            localIp == reportedIp &&
            (now - reportedAtMs) < HEARTBEAT_INTERVAL_FOREGROUND_MS
        ) return

        // Skip while the account has recently had no place for this device.
        noPlaceAtMs?.let { refusedAt ->
            if (now - refusedAt < UNANSWERED_FOR_MS) return
        }

        this.localIp = localIp
        this.connectionType = if (overUsb) "usb" else "wifi"

        // The latch is released once the call returns, whether it succeeded or failed. So
        // "answered" does not mean accepted.
        val done = CountDownLatch(1)
        Thread {
            performHeartbeat()
            done.countDown()
        }.start()

        // Checked only after the thread starts, so the report is still sent but not waited on.
        unansweredAtMs?.let { unansweredAt ->
            if (now - unansweredAt < UNANSWERED_FOR_MS) return
        }

        try {
            val answered = done.await(REPORT_WAIT_MS, TimeUnit.MILLISECONDS)
            // A timed-out wait starts the UNANSWERED_FOR_MS window, and an answered one clears it.
            unansweredAtMs = if (answered) null else SystemClock.elapsedRealtime()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Lets heartbeats start again after a plan restriction, once the plan has
     * changed.
     */
    fun planChanged() {
        // This does not restart heartbeats; start must be called again.
        unavailableOnPlan = false
    }

    /**
     * Set once the backend refuses heartbeats on this plan; cleared by
     * [planChanged].
     */
    @Volatile
    private var unavailableOnPlan = false

    // When the backend last refused this device because the account has no
    // place left for it.
    @Volatile
    private var noPlaceAtMs: Long? = null

    /**
     * Stops sending heartbeats.
     */
    fun stop() {
        // Cleared first so a heartbeat already in flight does not schedule another.
        running = false
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
        handler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
        Log.i(TAG, "Heartbeat stopped")
    }

    /**
     * A reschedule happens only when the interval changes. The pending runnable is removed first
     * so that two chains never run.
     */
    override fun onStart(owner: LifecycleOwner) {
        isInForeground = true
        val previousInterval = currentIntervalMs
        currentIntervalMs = HEARTBEAT_INTERVAL_FOREGROUND_MS
        if (running && previousInterval != currentIntervalMs) {
            Log.i(TAG, "Foreground: heartbeat interval restored to ${currentIntervalMs}ms")
            // Reschedule with new interval
            heartbeatRunnable?.let { handler.removeCallbacks(it) }
            scheduleNext()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        isInForeground = false
        val previousInterval = currentIntervalMs
        currentIntervalMs = HEARTBEAT_INTERVAL_BACKGROUND_MS
        if (running && previousInterval != currentIntervalMs) {
            Log.i(TAG, "Background: heartbeat interval reduced to ${currentIntervalMs}ms")
            // Reschedule with new interval
            heartbeatRunnable?.let { handler.removeCallbacks(it) }
            scheduleNext()
        }
    }

    /**
     * The next run is posted only after the previous heartbeat finishes. The gap is therefore the
     * interval plus the request time. A run already pending is removed first, so a heartbeat that
     * ends after an interval change does not start a second chain.
     */
    private fun scheduleNext() {
        if (!running) return
        heartbeatRunnable?.let { handler.removeCallbacks(it) }

        heartbeatRunnable = Runnable {
            // Perform heartbeat on a background thread to avoid blocking the main thread
            Thread {
                performHeartbeat()
                // Reschedule after performing (if still running)
                if (running) {
                    handler.post { scheduleNext() }
                }
            }.start()
        }
        handler.postDelayed(heartbeatRunnable!!, currentIntervalMs)
    }

    private fun performHeartbeat() {
        // Read once so that the retry after registration sends the same values.
        val type = connectionType
        val ip = localIp

        var result = apiClient.sendHeartbeat(ip, type)
        val apiError = result.exceptionOrNull() as? ApiException

        // 404 means the backend no longer recognizes this device: register once, then
        // retry the heartbeat.
        if (apiError?.statusCode == 404 && apiError.code == "DEVICE_NOT_FOUND") {
            result = apiClient.registerDevice()
            if (result.isSuccess) {
                result = apiClient.sendHeartbeat(ip, type)
            }
        }

        result
            .onSuccess {
                Log.d(TAG, "Heartbeat sent: type=$type")
                reportedIp = ip
                reportedAtMs = SystemClock.elapsedRealtime()
                noPlaceAtMs = null
            }
            .onFailure { error ->
                if (error is ApiException && error.isDeviceLimit) {
                    Log.i(TAG, "The account has no place left for this device")
                    noPlaceAtMs = SystemClock.elapsedRealtime()
                    handler.post { onRefusedForPlan(error) }
                } else if (error is ApiException && error.isPlanRestriction) {
                    Log.i(TAG, "Device heartbeat is not available on this plan")
                    // This blocks start and reportBeforeConnecting until planChanged. stop runs on
                    // the main thread through the post.
                    unavailableOnPlan = true
                    handler.post {
                        stop()
                        onRefusedForPlan(error)
                    }
                } else {
                    // Log failure but don't stop the service
                    Log.w(TAG, "Heartbeat failed: ${error.message}")
                }
            }
    }

    /**
     * Clearing the address makes the next reportBeforeConnecting send even for the same address.
     * Scheduled heartbeats keep running.
     */
    fun sendOffline() {
        // Forget the reported address and mark the device offline.
        reportedIp = null
        Thread { apiClient.markOffline() }.start()
    }
}
