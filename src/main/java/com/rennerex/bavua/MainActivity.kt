/*
 * Receives an H.264 stream over TCP and draws it on a SurfaceView, sends touch and scroll input
 * back over a second socket, and can instead share this device's screen through a foreground
 * service. A typed host, auto-discovery or a backoff reconnect starts a reader thread. That thread
 * splits length-prefixed packets into metadata and frame bytes: SPS/PPS in the metadata configure
 * a MediaCodec decoder, and a separate output thread renders only the newest decoded buffer.
 * stopStreamReceiver bumps a generation counter, and every worker thread, host lookup and delayed
 * callback compares its captured value before acting. Plan status read from the store limits
 * Extend mode, hosting and backend sessions, and drives one-time plan hints; heartbeats and
 * session pings report to the backend.
 */
package com.rennerex.bavua

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.snackbar.Snackbar
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Owns the whole receive and host lifecycle. The reader thread, the decoder output thread and the
 * UI thread all touch the decoder fields, so the readiness and keyframe flags are volatile.
 */
class MainActivity : AppCompatActivity() {
    private val logTag = "DisplayGen"

    private lateinit var surfaceView: VideoSurfaceView
    private lateinit var hostInput: EditText
    private lateinit var connectButton: Button
    private lateinit var statusText: TextView
    private lateinit var statsText: TextView
    private lateinit var shareScreenButton: Button
    private lateinit var logText: TextView
    private lateinit var connectionBar: LinearLayout
    private lateinit var logsSection: LinearLayout
    private lateinit var toggleControlsButton: View
    private lateinit var toggleLogsButton: Button

    // Display mode controls (debug builds only)
    private lateinit var displayModeGroup: RadioGroup
    private lateinit var positionSelector: LinearLayout
    private lateinit var positionSpinner: Spinner

    /**
     * Read when connecting (for logging) and when a backend session is opened (as its lowercase
     * mode name). Only the debug controls ever change it.
     */
    private var selectedDisplayMode: DisplayModeKind = DisplayModeKind.Mirror
    /**
     * The default matches spinner index 1, which setupDisplayModeControls selects.
     */
    private var selectedPosition: DisplayPosition = DisplayPosition.RightOf

    /**
     * Volatile because the reader thread and the UI thread both read and replace it.
     * startBackendSession compares against this field by identity to tell whether its stream is
     * still the current one.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Touch handlers use offer, so when the queue is full (for example before the input socket
     * connects) further events are dropped instead of blocking the UI thread.
     */
    private val inputSendQueue = LinkedBlockingQueue<ByteArray>(128) // max 128 input msgs
    /**
     * Created and released by whichever thread calls configureDecoder (the reader or the UI
     * thread). The output thread reads it on every loop.
     */
    private var decoder: MediaCodec? = null
    private var decoderOutputThread: Thread? = null
    /**
     * The config the running decoder was built with. decodeFrame prepends its SPS and PPS to every
     * keyframe, and releaseDecoder clears it.
     */
    private var activeConfig: DecoderCodecConfig? = null
    /**
     * The newest config parsed from metadata. It is kept so that surfaceCreated can apply metadata
     * that arrived before a surface existed. It is also compared against to skip duplicates.
     */
    private var pendingConfig: DecoderCodecConfig? = null
    private var surface: Surface? = null
    /**
     * False from the start of a (re)configure until start() has returned, and again after a
     * release. Both decodeFrame and the output thread leave the codec alone while it is false.
     */
    @Volatile private var decoderReady = false
    /**
     * Set after every configure and after input backpressure. While it is set, decodeFrame drops
     * frames that carry neither an IDR nor metadata.
     */
    @Volatile private var awaitingKeyframe = true // Drop P-frames until first IDR

    /** Bumped on every connect/disconnect. Worker callbacks tagged with a stale
     * generation are ignored, so racing async work (a slow host lookup, a dying
     * stream thread) can't resurrect or fight a connection you have since
     * ended — e.g. quitting host mode while an auto-connect lookup is in flight. */
    @Volatile private var streamGeneration = 0
    private lateinit var heartbeatService: HeartbeatService

    /**
     * One rate-limit clock shared by the "waiting", "backpressure" and "queued" log lines, so a
     * line written by one of them also delays the others.
     */
    private var lastFrameLogMs: Long = 0L
    /**
     * Limits metadata log lines to one every 500 ms.
     */
    private var lastMetadataMs: Long = 0L
    /**
     * The wait before the next reconnect. It doubles on each attempt up to 8000 ms and resets to
     * 1000 ms when a stream delivers its first valid packet.
     */
    private var reconnectBackoffMs: Long = 1000L
    /**
     * A main-looper handler shared by the stats ticker, reconnect delays, the host announcer and
     * the startup checks. onDestroy removes all of their callbacks with one call.
     */
    private val statsHandler = Handler(Looper.getMainLooper())
    /**
     * Source of the presentation timestamps given to queued input buffers.
     */
    private val frameTimes = FrameTimes() // presentation timestamps
    /**
     * appendLog caps this at 80 lines; 64 is only the starting capacity. Any thread may log, so
     * access goes through this deque's monitor.
     */
    private val logLines = ArrayDeque<String>(64)
    /**
     * SimpleDateFormat is not thread-safe. It is only called inside the logLines lock.
     */
    private val logClock = SimpleDateFormat("HH:mm:ss", Locale.US)
    private var statsTicker: Runnable? = null
    /**
     * The per-second counters are incremented by the reader and output threads. The stats ticker
     * on the main thread reads them and zeroes them each second.
     */
    @Volatile private var framesThisSecond = 0L
    /**
     * The received-packet count of the previous second. Session heartbeats send it as the fps
     * value.
     */
    private var framesLastSecond = 0L
    @Volatile private var bytesThisSecond = 0L
    @Volatile private var decodedThisSecond = 0L
    @Volatile private var queuedThisSecond = 0L
    /**
     * True between startHosting and onHostingEnded. While it is set, auto-connect and reconnect
     * both stand down.
     */
    private var isHosting = false

    private lateinit var apiClient: ApiClient
    /**
     * Turns typed hosts or discovery results into connection targets and records the ones that
     * connected.
     */
    private lateinit var reconnectionManager: ReconnectionManager
    /** Local network discovery of hosts. */
    internal lateinit var networkDiscovery: NetworkDiscovery
    /** Whether the plan has been read at least once. */
    private var planRead = false

    /** The last refusal for plan reasons. It is shown as a hint once the plan
     * is known, because the hint depends on what the plan is. */
    private var planRefusal: ApiException? = null
    /** Whether the plan hint has already been shown. */
    private var planHintShown = false
    /** Set when the server said sessions are not available without a plan. */
    @Volatile private var sessionsUnavailableOnPlan = false
    /** Periodic host announcement while hosting. */
    private var hostAnnouncer: Runnable? = null
    /**
     * The tier DisplayGen says you have. Floored at "free" before the first
     * answer, because until it arrives it is the conservative reading.
     */
    private var effectiveTier: String = "free"
    /**
     * Non-null only while a session heartbeat is scheduled. stopSessionHeartbeat clears it
     * together with the runnable.
     */
    private var sessionHeartbeatHandler: Handler? = null
    private var sessionHeartbeatRunnable: Runnable? = null


    // Activity Result API for Media Projection
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Consent is requested whatever the permission answer was, so refusing notifications
            // does not block hosting.
            launchScreenCaptureConsent()
        }

    /**
     * Registered as a property initializer because the Activity Result API needs launchers
     * registered before the activity is started.
     */
    private val mediaProjectionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                // The result code and the intent are forwarded unchanged to the service through
                // startHosting.
                startHosting(result.resultCode, result.data!!)
            } else {
                appendLog("Screen capture permission denied")
            }
        }

    /**
     * Order matters: the sign-in is checked before any service object exists. When it returns
     * early, nothing after it is set up, which is why later lifecycle methods guard with
     * isInitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppConfig.initialize(applicationContext)
        apiClient = ApiClient(this)

        // A signed-out user is sent to login and the activity finishes before setContentView.
        // Views, services and listeners stay uninitialized.
        if (!apiClient.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        // The plan-refusal callback is passed in so that refusals seen by the heartbeat reach the
        // same hint path as session refusals.
        heartbeatService = HeartbeatService(apiClient, ::onRefusedForPlan)
        networkDiscovery = NetworkDiscovery(this)
        reconnectionManager = ReconnectionManager(this, apiClient, networkDiscovery)

        // Fetch remote config
        CoroutineScope(Dispatchers.Main).launch {
            // This runs on a scope built from Dispatchers.Main, not on lifecycleScope, so it is
            // not cancelled when the activity is destroyed.
            AppConfig.fetchRemoteConfig(apiClient.accessToken)
        }

        setContentView(R.layout.activity_main)
        // Keep tablet screen awake for streaming
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enterImmersiveMode()

        surfaceView = findViewById(R.id.videoSurface)
        // Keeps the video surface below the window's other views while allowing transparent
        // pixels.
        surfaceView.setZOrderOnTop(false)
        surfaceView.holder.setFormat(PixelFormat.TRANSLUCENT)
        hostInput = findViewById(R.id.hostInput)
        connectButton = findViewById(R.id.connectButton)
        statusText = findViewById(R.id.statusText)
        statsText = findViewById(R.id.statsText)
        shareScreenButton = findViewById(R.id.shareScreenButton)
        shareScreenButton.visibility = View.VISIBLE
        shareScreenButton.setOnClickListener {
            // One button toggles hosting. Starting goes through the tier check and the permission
            // chain in requestHostPermission.
            if (isHosting) stopHosting() else requestHostPermission()
        }
        logText = findViewById(R.id.logText)
        connectionBar = findViewById(R.id.connectionBar)
        logsSection = findViewById(R.id.logsSection)
        toggleControlsButton = findViewById(R.id.toggleControlsButton)
        toggleLogsButton = findViewById(R.id.toggleLogsButton)

        // Display mode controls
        displayModeGroup = findViewById(R.id.displayModeGroup)
        positionSelector = findViewById(R.id.positionSelector)
        positionSpinner = findViewById(R.id.positionSpinner)

        // The mode controls and the long-press dialog are only wired in debug builds, so in
        // release builds selectedDisplayMode stays Mirror.
        if (BuildConfig.DEBUG) {
            setupDisplayModeControls()
        }

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.i(logTag, "SurfaceCreated callback - surface is now ready")
                // Holding the Surface is what lets autoConnectIfIdle proceed and lets
                // configureDecoder build a codec that renders to it.
                surface = holder.surface
                appendLog("Surface ready")
                // The touch listeners are installed again each time a surface is created; each
                // call replaces the earlier listeners.
                setupTouchForwarding()
                // Apply any pending config that arrived before surface was ready
                pendingConfig?.let {
                    // Metadata that arrived before the surface existed only left a pendingConfig
                    // behind. It is applied now.
                    Log.i(logTag, "Applying pending decoder config")
                    configureDecoder(it)
                }
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                Log.i(logTag, "SurfaceChanged: ${width}x${height}, format=$format")
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.i(logTag, "SurfaceDestroyed callback")
                // The codec outputs to this surface, so it is released together with it. The next
                // surfaceCreated re-applies pendingConfig, which is never cleared.
                surface = null
                releaseDecoder()
            }
        })

        // Prefills the field with the host remembered by setEnteredHost.
        hostInput.setText(reconnectionManager.enteredHost)

        findViewById<View>(R.id.accountButton).setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }

        toggleControlsButton.setOnClickListener {
            // Toggles the connection bar between VISIBLE and GONE.
            val visible = connectionBar.visibility == View.VISIBLE
            connectionBar.visibility = if (visible) View.GONE else View.VISIBLE
        }

        toggleLogsButton.setOnClickListener {
            val visible = logsSection.visibility == View.VISIBLE
            if (visible) {
                logsSection.visibility = View.GONE
                toggleLogsButton.text = "Show Logs"
            } else {
                logsSection.visibility = View.VISIBLE
                toggleLogsButton.text = "Hide Logs"
            }
        }

        connectButton.setOnClickListener {
            // An input that is blank after trimming takes the discovery path below.
            val host = hostInput.text.toString().trim()
            if (host.isEmpty()) {
                // No host typed — auto-discover
                autoConnect(userInitiated = true)
            } else {
                // A typed host is stored before connecting, so it is prefilled on the next launch.
                reconnectionManager.enteredHost = host
                // targetFor builds a target from the typed address; the ports and USB flag come
                // from that target.
                startStreamReceiver(reconnectionManager.targetFor(host))
            }
        }

        // Each time the screen is resumed, connect if nothing is connected yet.
        lifecycleScope.launch {
            // repeatOnLifecycle restarts this block every time the activity reaches RESUMED, so
            // coming back to the screen retries the connection if it is idle.
            repeatOnLifecycle(Lifecycle.State.RESUMED) { autoConnectIfIdle() }
        }

        // Auto-connect as soon as discovery finds a host.
        lifecycleScope.launch { collectDiscoveredHosts() }

        // Follow the plan from the store's state.
        lifecycleScope.launch {
            // distinctUntilChanged makes onPlanRead run once per new subscription value instead of
            // on every store update. A null subscription means the plan has not been read yet and
            // is skipped.
            store.state
                .map { it.subscription }
                .distinctUntilChanged()
                .collect { status -> if (status != null) onPlanRead(status) }
        }

        // Deliver pending Play Billing messages.
        store.showPlayMessages(this)

        // The ticker reposts itself every second until onDestroy clears statsHandler.
        startStatsTicker()
        
        // 3 second delay before initial connection check
        statsHandler.postDelayed({
            // After 3 s, the connection bar is hidden only if a socket exists and reports
            // connected. Otherwise the bar is left as it is.
            if (socket == null || socket?.isConnected == false) {
                // Not connected
            } else {
                connectionBar.visibility = View.GONE
            }
        }, 3000)
    }

    /**
     * Wires the debug-only mode row. The spinner index goes to DisplayPosition.fromOrdinal, so the
     * label order here must follow that mapping and the order of positions 1 to 4 in
     * showDisplayModeSelector.
     */
    private fun setupDisplayModeControls() {
        val row = findViewById<View>(R.id.displayModeRow)
        row.visibility = View.VISIBLE

        // Setup position spinner
        val positionLabels = arrayOf(
            getString(R.string.position_left_of),
            getString(R.string.position_right_of),
            getString(R.string.position_above),
            getString(R.string.position_below)
        )
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, positionLabels)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        positionSpinner.adapter = spinnerAdapter
        // Index 1 is the second label, "right of", which matches selectedPosition's default.
        positionSpinner.setSelection(1) // Default: Right of

        positionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner calls this with its initial selection too, so selectedPosition is
                // set once during setup.
                selectedPosition = DisplayPosition.fromOrdinal(position)
                Log.i(logTag, "Position changed to: $selectedPosition")
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Setup radio group listener
        displayModeGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Mirror hides the position picker, since a position only applies to Extend.
                R.id.modeMirror -> {
                    selectedDisplayMode = DisplayModeKind.Mirror
                    positionSelector.visibility = View.GONE
                    Log.i(logTag, "Display mode changed to: Mirror")
                }
                R.id.modeExtend -> {
                    selectedDisplayMode = DisplayModeKind.Extend
                    positionSelector.visibility = View.VISIBLE
                    Log.i(logTag, "Display mode changed to: Extend")
                }
            }
        }

        // Long-press on video area to switch modes (debug feature)
        surfaceView.setOnLongClickListener {
            // Returning true consumes the long press.
            showDisplayModeSelector()
            true
        }
    }

    /**
     * The system bars can come back after dialogs or a loss of focus, so immersive mode is applied
     * again each time focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersiveMode()
    }

    private fun enterImmersiveMode() {
        // Hide the system bars; they reappear transiently on swipe
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping shows the bars briefly; they hide again on their own.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onStart() {
        super.onStart()
        // Check the sign-in whenever the screen comes back.
        if (::apiClient.isInitialized && !apiClient.isLoggedIn) {
            // apiClient is uninitialized only when onCreate sent the user to login, hence the
            // guard.
            goToLogin()
        }
        // Sync the store, then check the sign-in again.
        lifecycleScope.launch {
            // The sign-in is checked again after the store sync completes, because the sign-in can
            // be lost during it.
            store.sync()
            if (!apiClient.isLoggedIn) goToLogin()
        }
    }

    override fun onResume() {
        super.onResume()
        // Discovery runs only while the activity is resumed; onPause stops it.
        if (::networkDiscovery.isInitialized) networkDiscovery.startDiscovery()
        if (::heartbeatService.isInitialized && ::apiClient.isInitialized && apiClient.isLoggedIn) {
            // Starts the general heartbeat with the device's LAN address and a non-USB transport.
            // onStreamDelivering later restarts it with the stream socket's local address.
            heartbeatService.start(LocalNetwork.ipv4Address(this), false)
        }
        // A second idle check runs 1.5 s after resume, besides the repeatOnLifecycle one.
        // autoConnectIfIdle returns early if a socket has already been set by then.
        statsHandler.postDelayed({
            autoConnectIfIdle()
        }, 1_500)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with startDiscovery in onResume.
        if (::networkDiscovery.isInitialized) networkDiscovery.stopDiscovery()
    }

    override fun onDestroy() {
        super.onDestroy()
        // When onCreate returned early for login, none of the views or services exist and there is
        // nothing to tear down.
        if (!::surfaceView.isInitialized) return
        // One call removes the stats ticker, pending reconnects, the host announcer and the
        // delayed idle checks.
        statsHandler.removeCallbacksAndMessages(null)
        if (isHosting) stopHosting()
        if (::heartbeatService.isInitialized) {
            heartbeatService.stop()
            // Tell the backend this device is going offline
            heartbeatService.sendOffline()
        }
        // The stream is stopped before the decoder is released, because stopStreamReceiver keeps
        // the decoder for reuse.
        stopStreamReceiver()
        releaseDecoder()
    }

    private fun goToLogin() {
        // Don't open login again while already finishing.
        if (isFinishing) return
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK leaves login as the only activity in the task, so Back
        // cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    /** If the sign-in was lost, go to login and report true. */
    private fun leftForLogin(): Boolean {
        // Safe to call from a coroutine on the main thread; the callers bail out when it returns
        // true.
        if (apiClient.isLoggedIn) return false
        goToLogin()
        return true
    }

    /**
     * Any previous stream is torn down first. The generation read after that stop is the one this
     * connection owns.
     */
    private fun startStreamReceiver(target: ReconnectionManager.ConnectionTarget) {
        stopStreamReceiver()
        val generation = streamGeneration
        val newSocket = Socket()
        // The socket is published before connecting, so autoConnectIfIdle sees a connection in
        // progress and startBackendSession can match this socket by identity.
        socket = newSocket
        updateStatus(getString(R.string.status_connecting))

        val address = "${target.address}:${target.streamPort}"
        Log.i(logTag, "Connecting to $address (mode: $selectedDisplayMode, position: $selectedPosition)")
        appendLog("Connecting to $address (mode: $selectedDisplayMode, position: $selectedPosition)")
        // All blocking network work runs on a plain thread. UI effects go through ifStillStream,
        // updateStatus or appendLog.
        thread {
            try {
                // Report the address we connect from before connecting.
                val announcedAddress = LocalNetwork.ipv4AddressTowards(target.address, target.streamPort)
                    ?: LocalNetwork.ipv4Address(applicationContext)
                // The reported address is that of the interface routed towards the target, or the
                // device's LAN address when that lookup gives null.
                heartbeatService.reportBeforeConnecting(announcedAddress, target.isUsb)

                // Connect timeout of 10 s. A failure lands in the catch below and schedules a
                // reconnect.
                newSocket.connect(InetSocketAddress(target.address, target.streamPort), 10_000)
                sendClientHello(newSocket)

                Log.i(logTag, "TCP stream connected (display mode: $selectedDisplayMode, position: $selectedPosition)")
                appendLog("Display mode: $selectedDisplayMode, Position: $selectedPosition")

                Log.i(logTag, "Connected to $address")
                appendLog("Connected to $address")
                // Posted to the UI thread and dropped if a disconnect happened meanwhile.
                ifStillStream(generation) { updateStatus(getString(R.string.status_connected)) }

                // Local address of the stream connection.
                val localIp = LocalNetwork.ipv4Address(newSocket)
                    ?: LocalNetwork.ipv4Address(applicationContext)
                // Input travels over a separate socket to inputPort. It starts only once the
                // stream socket is up and is tied to the same generation.
                startInputSender(target, generation)

                DataInputStream(newSocket.getInputStream()).use { input ->
                    var deliveredAny = false
                    // The loop never ends normally. It stops only when readInt or readFully
                    // throws, for example after stopStreamReceiver closes the socket.
                    while (true) {
                        // Each packet is a 4-byte big-endian total length. Inside the payload come
                        // a 4-byte metadata length, the metadata, then the frame bytes.
                        val totalLength = input.readInt()
                        // A length outside 1 to 10,000,000 is logged, and the next four bytes of
                        // the stream are read as a new length.
                        if (totalLength <= 0 || totalLength > 10_000_000) {
                            appendLog("Invalid frame length: $totalLength")
                            continue
                        }
                        val payload = ByteArray(totalLength)
                        // readFully blocks until the whole payload has arrived, or throws
                        // EOFException if the stream ends first.
                        input.readFully(payload)
                        // Counts every byte received, including packets rejected below, for the
                        // kbps figure.
                        bytesThisSecond += totalLength
                        if (payload.size < 4) {
                            appendLog("Frame too short (${payload.size})")
                            continue
                        }
                        // Example: a total of 1000 with a metadata length of 30 gives metadata in
                        // bytes 4 to 33 and a 966-byte frame from byte 34 on.
                        val metadataLen = readIntBigEndian(payload, 0)
                        // The bound payload.size - 4 keeps 4 + metadataLen inside the payload. A
                        // frame of zero length is still allowed.
                        if (metadataLen < 0 || metadataLen > payload.size - 4) {
                            appendLog("Bad metadata length ($metadataLen)")
                            continue
                        }
                        // Only the first well-formed packet triggers onStreamDelivering, which
                        // resets the backoff and opens the backend session.
                        if (!deliveredAny) {
                            deliveredAny = true
                            ifStillStream(generation) { onStreamDelivering(newSocket, target, localIp) }
                        }
                        val metadata = if (metadataLen > 0) {
                            payload.copyOfRange(4, 4 + metadataLen)
                        } else {
                            ByteArray(0)
                        }
                        val frame = payload.copyOfRange(4 + metadataLen, payload.size)
                        val now = SystemClock.elapsedRealtime()
                        // Metadata logs are limited to one per 500 ms. The "waiting" line shows
                        // only while no decoder exists, at most once every 2 s.
                        if (metadataLen > 0 && now - lastMetadataMs > 500L) {
                            lastMetadataMs = now
                            appendLog("Metadata ${metadataLen}B payload ${frame.size}B")
                        } else if (decoder == null && now - lastFrameLogMs > 2000L) {
                            appendLog("Waiting for SPS/PPS (no metadata yet)")
                            lastFrameLogMs = now
                        }

                        // A metadata-only packet configures the decoder without queuing any input.
                        if (frame.isEmpty() && metadata.isNotEmpty()) {
                            processMetadata(metadata)
                            continue
                        }
                        if (frame.isNotEmpty()) {
                            // decodeFrame also handles metadata that comes with a frame, before it
                            // queues that frame.
                            decodeFrame(frame, metadata)
                        }
                    }
                }
            } catch (e: Exception) {
                // The socket is also closed here for errors raised before stopStreamReceiver ran,
                // such as a failed connect or a malformed read.
                try {
                    newSocket.close()
                } catch (_: Exception) { }
                // A superseded stream ends quietly.
                if (generation != streamGeneration) return@thread
                // Reached only by the current stream; one ended by stopStreamReceiver returns
                // quietly above.
                Log.e(logTag, "Stream error", e)
                appendLog("Error: ${e.message ?: "Connection error"}")
                // ifStillStream checks again on the UI thread, since a disconnect can happen
                // between the check above and the posted call.
                ifStillStream(generation) { scheduleReconnect() }
            }
        }
    }

    /**
     * The first frame has arrived: remember the host, start the heartbeat and
     * open a backend session.
     */
    private fun onStreamDelivering(socket: Socket, target: ReconnectionManager.ConnectionTarget, localIp: String?) {
        // The backoff resets only once data actually flows, so a host that accepts and then drops
        // the connection keeps lengthening the wait.
        reconnectBackoffMs = 1000L
        // Only a target that delivered a valid packet is recorded for later reconnects.
        reconnectionManager.recordConnection(target)
        // Restarts the heartbeat with the stream socket's local address and the target's USB flag.
        heartbeatService.start(localIp, target.isUsb)
        // The socket goes along so the session result can be matched to this exact connection.
        startBackendSession(socket, target.hostDeviceId)
    }

    /** Only act if the generation is still ours — not from a racing worker. */
    private fun ifStillStream(generation: Int, action: () -> Unit) {
        // The check runs inside the posted block, so a disconnect between posting and running
        // still cancels the action.
        runOnUiThread { if (generation == streamGeneration) action() }
    }

    private fun scheduleReconnect() {
        // Stopping first bumps the generation. The value read after that stop is what the delayed
        // callback compares against.
        stopStreamReceiver()
        val generation = streamGeneration
        val wait = reconnectBackoffMs
        // Successive waits are 1000, 2000, 4000, 8000, 8000 ms, until a stream delivers data.
        reconnectBackoffMs = min(reconnectBackoffMs * 2, 8000L)
        Log.i(logTag, "Scheduling reconnect in ${wait}ms")
        val seconds = wait / 1000L
        appendLog("Reconnecting in ${seconds}s...")
        updateStatus("Reconnecting in ${seconds}s...")
        // Any connect or disconnect during the wait changes the generation and cancels this
        // attempt.
        statsHandler.postDelayed({
            if (generation != streamGeneration) return@postDelayed
            reconnectViaManager()
        }, wait)
    }

    internal fun autoConnectIfIdle() {
        // Skips when there is no surface to decode into, when a socket is already set (connected
        // or still connecting), or while hosting.
        if (surface == null || socket != null || isHosting) return
        autoConnect()
    }

    /** Look for a host and connect to it; a toast tells the user when none was found on request. */
    private fun autoConnect(userInitiated: Boolean = false) {
        // Captured before the lookup so that a connect, disconnect or host start during it cancels
        // the result.
        val generation = streamGeneration
        // findBestHost suspends here. This scope is not lifecycleScope, so the lookup can finish
        // after the activity is gone; the sign-in and generation checks run then.
        CoroutineScope(Dispatchers.Main).launch {
            val target = reconnectionManager.findBestHost()
            // The sign-in may have been lost during the lookup.
            if (leftForLogin()) return@launch
            // Bail if we changed our minds while the lookup was in flight
            // (user quit host mode, or started another connect).
            if (generation != streamGeneration || isHosting) return@launch

            if (target != null) {
                Log.i(logTag, "Auto-connect found host via ${target.source}: ${target.address}:${target.streamPort}")
                appendLog("Found host via ${target.source}")
                // Shows the discovered address in the field. Unlike a typed host, it is not stored
                // with setEnteredHost.
                hostInput.setText(target.address)
                startStreamReceiver(target)
            } else {
                appendLog("No host found. Enter host IP manually.")
                // Automatic attempts fail silently apart from the log; only a button press shows
                // the toast.
                if (userInitiated) Toast.makeText(this@MainActivity, R.string.host_not_found, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Reconnect path: same discovery as auto-connect, but gated on host mode. */
    private fun reconnectViaManager() {
        // Hosting and receiving are exclusive, so a reconnect scheduled before hosting started
        // does nothing.
        if (isHosting) return
        val generation = streamGeneration
        CoroutineScope(Dispatchers.Main).launch {
            val target = reconnectionManager.findBestHost()
            // As above: the sign-in may have been lost during the lookup.
            if (leftForLogin()) return@launch
            if (generation != streamGeneration || isHosting) return@launch

            if (target != null) {
                Log.i(logTag, "Reconnect found host via ${target.source}: ${target.address}:${target.streamPort}")
                appendLog("Reconnecting via ${target.source}")
                hostInput.setText(target.address)
                startStreamReceiver(target)
            } else {
                appendLog("No host found for reconnection")
                // Unlike a stream error, a failed lookup schedules no further attempt. The status
                // stays idle until the next resume or button press.
                updateStatus(getString(R.string.status_idle))
            }
        }
    }

    /** The plan has been read. */
    internal fun onPlanRead(status: SubscriptionStatus) {
        // Tier restrictions are applied on every new plan value, including the first.
        effectiveTier = status.effectiveTier
        applyTierRestrictions()
        // Only a change after the first read counts as a plan change. It clears the
        // sessions-unavailable flag so sessions are tried again, and it tells the heartbeat.
        if (planRead) {
            sessionsUnavailableOnPlan = false
            heartbeatService.planChanged()
        }
        planRead = true
        // A refusal that arrived before the plan was known is shown now.
        showPlanHint()
    }

    /**
     * The server turned us away for plan reasons. The hint needs the plan,
     * so the refusal is held until it can be shown.
     */
    internal fun onRefusedForPlan(refusal: ApiException) {
        // Only the latest refusal is kept; an earlier one not yet shown is replaced.
        planRefusal = refusal
        showPlanHint()
    }

    /** Show a one-time hint about the plan for the last refusal, once the plan is known. */
    private fun showPlanHint() {
        // Both a held refusal and a read plan are needed. If either is missing, the hint waits for
        // a later call from onPlanRead or onRefusedForPlan.
        val refusal = planRefusal ?: return
        val state = store.state.value
        val status = state.subscription ?: return
        // When the account rules out offers, canSell is false. Then only device-limit hints are
        // shown, and without the plans action.
        val canSell = !state.offer.isRuledOutByAccount
        if (planHintShown || isFinishing || !(canSell || refusal.isDeviceLimit)) return
        // A subscription-required refusal is out of date once the plan is active, so it is not
        // shown.
        if (refusal.isSubscriptionRequired && status.isActive) return
        // Set before showing, so the hint appears at most once per activity instance, whatever
        // refusals follow.
        planHintShown = true
        // Subscription required takes precedence over device limit; any other refusal gets the
        // general limit text.
        val text = when {
            refusal.isSubscriptionRequired -> R.string.plan_hint_none
            refusal.isDeviceLimit -> R.string.plan_hint_devices
            else -> R.string.plan_hint_limit
        }
        // 8000 is passed as a custom Snackbar duration in milliseconds.
        val hint = Snackbar.make(findViewById(android.R.id.content), text, 8000)
        if (canSell) {
            hint.setAction(R.string.see_plans) {
                startActivity(Intent(this, PaywallActivity::class.java))
            }
        }
        hint.show()
    }

    /** Disable Extend in the display mode controls on the free tier. */
    private fun applyTierRestrictions() {
        if (!BuildConfig.DEBUG) return // The controls only exist in debug builds.
        // Restrictions are applied only for the free tier; other tiers leave the controls as they
        // are.
        if (effectiveTier == "free") {
            val extend = findViewById<RadioButton>(R.id.modeExtend)
            extend.isEnabled = false
            extend.alpha = 0.5f
            // Checking Mirror fires the group's checked-change listener, which resets
            // selectedDisplayMode and hides the picker.
            if (selectedDisplayMode == DisplayModeKind.Extend) displayModeGroup.check(R.id.modeMirror)
            extend.setOnClickListener {
                Toast.makeText(this, R.string.tier_free_extend_disabled, Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun showDisplayModeSelector() {
        val modes = arrayOf("Mirror", "Extend — Left of primary", "Extend — Right of primary", "Extend — Above primary", "Extend — Below primary")
        // Maps the current state to a dialog index: 0 is Mirror, and 1 to 4 are the Extend
        // positions in spinner order plus one.
        val current = when {
            selectedDisplayMode == DisplayModeKind.Mirror -> 0
            selectedPosition == DisplayPosition.LeftOf -> 1
            selectedPosition == DisplayPosition.RightOf -> 2
            selectedPosition == DisplayPosition.Above -> 3
            selectedPosition == DisplayPosition.Below -> 4
            else -> 0
        }

        AlertDialog.Builder(this)
            .setTitle("Display Mode")
            .setSingleChoiceItems(modes, current) { dialog, which ->
                if (which > 0 && effectiveTier == "free") {
                    // On the free tier, any Extend choice is refused with a toast. The dialog
                    // stays open and no state changes.
                    Toast.makeText(this, R.string.tier_free_extend_disabled, Toast.LENGTH_SHORT).show()
                    return@setSingleChoiceItems
                }
                when (which) {
                    0 -> {
                        selectedDisplayMode = DisplayModeKind.Mirror
                        positionSelector.visibility = View.GONE
                        displayModeGroup.check(R.id.modeMirror)
                    }
                    else -> {
                        selectedDisplayMode = DisplayModeKind.Extend
                        selectedPosition = when (which) {
                            1 -> DisplayPosition.LeftOf
                            2 -> DisplayPosition.RightOf
                            3 -> DisplayPosition.Above
                            4 -> DisplayPosition.Below
                            else -> DisplayPosition.RightOf
                        }
                        positionSelector.visibility = View.VISIBLE
                        // The dialog index minus one is the spinner index; for example, 3 (Above)
                        // selects spinner item 2.
                        positionSpinner.setSelection(which - 1)
                        // Checking the group also fires its listener, which sets Extend again and
                        // shows the picker.
                        displayModeGroup.check(R.id.modeExtend)
                    }
                }
                // The new mode takes effect only for later connections and sessions; the running
                // stream is not reconnected.
                AppLogger.info("DisplayMode", "Changed to $selectedDisplayMode (position=$selectedPosition)")
                
                // Heartbeat the active session right away
                currentSessionId?.let { sessionId ->
                    Thread { apiClient.sessionHeartbeat(sessionId) }.start()
                }
                // Dismissed only after a change is accepted; Cancel leaves everything as it was.
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun requestHostPermission() {
        // Hosting is refused outright on the free tier, before any permission is asked.
        if (effectiveTier == "free") {
            Toast.makeText(this, R.string.tier_free_host_disabled, Toast.LENGTH_LONG).show()
            return
        }
        // On API 33 and later, missing notification permission is requested first, and its
        // callback launches consent whatever the answer. Earlier versions go straight to consent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Request notification permission first (needed for foreground service on API 33+)
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            launchScreenCaptureConsent()
        }
    }

    private fun launchScreenCaptureConsent() {
        val projectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The system consent screen opens, and its result arrives at mediaProjectionLauncher.
        val intent = projectionManager.createScreenCaptureIntent()
        mediaProjectionLauncher.launch(intent)
    }

    private fun startHosting(resultCode: Int, resultData: Intent) {
        // Encoder settings for the tier, sized to this display.
        val metrics = resources.displayMetrics
        // The encoder settings come from the tier and the display's pixel size.
        val encoderConfig = CodecConfig.forTier(effectiveTier, metrics.widthPixels, metrics.heightPixels)
        val serviceIntent = Intent(this, HostService::class.java).apply {
            putExtra("resultCode", resultCode)
            putExtra("resultData", resultData)
            // MediaCodec wants even dimensions.
            putExtra("width", CodecConfig.alignToEven(encoderConfig.width))
            putExtra("height", CodecConfig.alignToEven(encoderConfig.height))
            putExtra("fps", encoderConfig.fps)
            // The bitrate is converted from kbps to bits per second; for example, 8000 kbps
            // becomes 8,000,000.
            putExtra("bitrate", encoderConfig.bitrateKbps * 1000)
        }
        // Install the stop listener before the service starts.
        HostService.onStopped = {
            onHostingEnded()
        }
        // The stop listener is set just above, before this call, so a service that stops at once
        // still reaches onHostingEnded.
        startForegroundService(serviceIntent)
        // isHosting is set right after the start call. Auto-connect and reconnect check it and
        // stand down.
        isHosting = true
        shareScreenButton.text = getString(R.string.stop_sharing)
        appendLog("Host mode started — broadcasting screen (tier=$effectiveTier, ${encoderConfig.width}x${encoderConfig.height}@${encoderConfig.fps}fps)")
        updateStatus("Hosting")

        // Re-announce this host to the backend every 2 minutes.
        hostAnnouncer = object : Runnable {
            // Each run announces on a background thread and posts itself again on statsHandler 120
            // s later. The also block runs it once immediately.
            override fun run() {
                thread { announceHost() }
                statsHandler.postDelayed(this, 120_000L)
            }
        }.also { it.run() }
    }

    /** Tell the backend we host on our current LAN IP. Best-effort. */
    private fun announceHost() {
        // Without a LAN address there is nothing to announce, so the call is skipped.
        val ip = LocalNetwork.ipv4Address(applicationContext) ?: return
        apiClient.announceHost(ip).onFailure {
            // A plan restriction stops future announcements instead of retrying every 2 minutes.
            // The stop runs on the UI thread, where hostAnnouncer is otherwise changed.
            if (it is ApiException && it.isPlanRestriction) {
                Log.i(logTag, "Host listing is not available on this plan")
                runOnUiThread { stopAnnouncingHost() }
            } else {
                Log.w(logTag, "Failed to announce host: ${it.message}")
            }
        }
    }

    private fun stopAnnouncingHost() {
        // Removing the callbacks stops the 2-minute reposting. An announce thread already running
        // still completes.
        hostAnnouncer?.let { statsHandler.removeCallbacks(it) }
        hostAnnouncer = null
    }

    private fun stopHosting() {
        stopService(Intent(this, HostService::class.java))
        // The isHosting guard in onHostingEnded makes any later call, such as one from the
        // service's onStopped, do nothing.
        onHostingEnded()
    }

    private fun onHostingEnded() {
        // Makes repeated calls harmless, whether they come from stopHosting, the service callback
        // or both.
        if (!isHosting) return
        isHosting = false
        // Clearing the static callback lets a later host session install its own, and it no longer
        // refers to this activity.
        HostService.onStopped = null
        stopAnnouncingHost()
        // Best-effort removal of the host listing on the backend.
        thread { apiClient.removeHost() }
        shareScreenButton.text = getString(R.string.share_screen)
        appendLog("Host mode stopped")
        // Falls back to "connected" when a receive stream is still up.
        updateStatus(if (socket?.isConnected == true) getString(R.string.status_connected) else getString(R.string.status_idle))
    }

    private fun stopStreamReceiver() {
        // Invalidate every in-flight reader/lookup/backoff from the old session.
        streamGeneration++
        stopSessionHeartbeat()
        // The backend session is ended on a background thread and the id is cleared at once, so no
        // heartbeat uses it afterwards.
        currentSessionId?.let { sid ->
            Thread { apiClient.endSession(sid) }.start()
            currentSessionId = null
        }
        try {
            socket?.close()
        } catch (e: Exception) {
            // ignore
        }
        // A null socket lets autoConnectIfIdle treat the activity as idle again.
        socket = null

        // Also clears events queued for the old input socket, whose sender exits within about 500
        // ms of the generation change.
        inputSendQueue.clear() // Discard all queued input messages so input stops immediately
        // The decoder is not released here; it is kept for reuse on reconnect.

        if (::heartbeatService.isInitialized) heartbeatService.stop()
        // This runs on every stop, including the one at the start of each connect, so "idle" and
        // "Disconnected" are also shown right before every new attempt.
        updateStatus(getString(R.string.status_idle))
        appendLog("Disconnected")
    }

    // ====================================================================
    // BACKEND SESSION TRACKING
    // ====================================================================
    private var currentSessionId: String? = null
    /**
     * Open a session on the backend for this stream. Plan refusals are passed
     * on as a plan hint; a session id that arrives after the stream has ended
     * is closed again.
     */
    private fun startBackendSession(socket: Socket, hostDeviceId: String) {
        // Skipped once the server has said that no plan means no sessions, until onPlanRead clears
        // the flag.
        if (sessionsUnavailableOnPlan) return
        // For example, Mirror is sent as "mirror".
        val mode = selectedDisplayMode.name.lowercase()
        // Blocking network call, so it runs off the main thread.
        thread {
            val result = apiClient.startSession(hostDeviceId, mode)
            val sid = result.getOrNull()
            if (sid == null) {
                val error = result.exceptionOrNull()
                // Plan refusals go to the hint path on the UI thread; other errors are only
                // logged.
                if (error is ApiException && error.isPlanRestriction) {
                    Log.i(logTag, "Session tracking is not available on this plan (${error.code})")
                    // Only a missing subscription stops later attempts. Other plan restrictions
                    // are retried on the next stream.
                    if (error.isSubscriptionRequired) {
                        // No plan means no sessions: stop asking.
                        sessionsUnavailableOnPlan = true
                    }
                    runOnUiThread { onRefusedForPlan(error) }
                } else {
                    Log.w(logTag, "Could not start a backend session: ${error?.message}")
                }
                return@thread
            }
            // Matched by socket identity on the UI thread. If a new connection or a disconnect
            // replaced the socket meanwhile, the session just opened is ended again.
            runOnUiThread {
                if (this@MainActivity.socket === socket) {
                    currentSessionId = sid
                    Log.i(logTag, "Session started: $sid")
                    startSessionHeartbeat()
                } else {
                    // The stream ended before the session id came back; close the session again.
                    thread { apiClient.endSession(sid) }
                }
            }
        }
    }

    private fun startSessionHeartbeat() {
        // Any earlier schedule is removed first, so only one runnable repeats.
        stopSessionHeartbeat()
        // Heartbeat the session every 30 seconds with the current frame rate
        sessionHeartbeatHandler = Handler(Looper.getMainLooper())
        sessionHeartbeatRunnable = object : Runnable {
            override fun run() {
                // Once no session id is set, the runnable stops reposting itself.
                val sid = currentSessionId ?: return
                // fps is the received-packet count of the previous second, taken from the stats
                // ticker.
                val fps = framesLastSecond.toDouble()
                Thread {
                    val error = apiClient.sessionHeartbeat(sid, fps = fps).exceptionOrNull()
                    // A 404 means the server has dropped the session. Other errors leave the
                    // schedule running.
                    if (error is ApiException && error.statusCode == 404) {
                        // The server no longer knows this session; stop heartbeating it.
                        runOnUiThread {
                            // Compared with sid, so a 404 for an old session does not clear a
                            // newer one.
                            if (currentSessionId == sid) {
                                currentSessionId = null
                                stopSessionHeartbeat()
                            }
                        }
                    }
                }.start()
                // Reposts every 30 s without waiting for the network call to finish.
                sessionHeartbeatHandler?.postDelayed(this, 30000)
            }
        }
        // The first ping comes 30 s after the session starts, not right away.
        sessionHeartbeatHandler?.postDelayed(sessionHeartbeatRunnable!!, 30000)
    }

    private fun stopSessionHeartbeat() {
        // Removing the callback before clearing the fields stops a ping that is already queued.
        sessionHeartbeatRunnable?.let { sessionHeartbeatHandler?.removeCallbacks(it) }
        sessionHeartbeatHandler = null
        sessionHeartbeatRunnable = null
    }

    /**
     * Builds a hello from the device identity, the selected mode and position, a fixed 1920x1080
     * size and the Wi-Fi transport, and writes it to the socket's output stream. Any failure is
     * logged and thrown again, so the caller's error path runs.
     */
    @Throws(IOException::class)
    private fun sendClientHello(socket: Socket) {
        try {
            val identity = DeviceIdentity.get(this)
            val hello = ProtocolCodec.createDefaultClientHello(
                identity,
                selectedDisplayMode,
                selectedPosition,
                1920,
                1080,
                TransportKind.Wifi
            )
            Log.i(logTag, "ClientHello: device=${hello.deviceId}, os=${hello.operatingSystem}")
            Log.i(logTag, "ClientHello: mode=${hello.displayRequest.mode}, position=${hello.displayRequest.preferredPosition}")
            Log.i(logTag, "ClientHello: decoders=${hello.capabilities.decoders.joinToString()}")
            ProtocolCodec.writeClientHello(hello, socket.getOutputStream())
            appendLog("ClientHello sent (${hello.displayRequest.mode})")
        } catch (t: Exception) {
            Log.e(logTag, "Failed to send ClientHello", t)
            appendLog("ClientHello failed: ${t.message}")
            throw t
        }
    }

    private fun processMetadata(metadata: ByteArray) {
        if (metadata.isEmpty()) return
        // Metadata is Annex B: start-code-separated NAL units.
        val nalUnits = parseNalUnits(metadata)
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        for (nal in nalUnits) {
            if (nal.isEmpty()) continue
            // The low five bits of a NAL header byte are the H.264 nal_unit_type: 7 is SPS, 8 is
            // PPS. A later unit of the same type replaces an earlier one.
            val nalType = nal[0].toInt() and 0x1F
            when (nalType) {
                7 -> sps = nal
                8 -> pps = nal
            }
        }
        // Both are needed for the decoder's csd buffers; metadata missing either is ignored.
        if (sps == null || pps == null) {
            appendLog("Metadata missing SPS/PPS")
            return
        }

        val spsResolution = parseSpsDimensions(sps)
        // The parsed width is used only from 640 to 4096, and the height only from 480 to 4096.
        // Otherwise 1920 or 1080 is used instead, so a parsed 320x240 becomes 1920x1080.
        val width = if (spsResolution != null && spsResolution.first >= 640 && spsResolution.first <= 4096) {
            spsResolution.first
        } else {
            1920
        }
        val height = if (spsResolution != null && spsResolution.second >= 480 && spsResolution.second <= 4096) {
            spsResolution.second
        } else {
            1080
        }
        
        if (spsResolution != null) {
            Log.i(logTag, "Parsed SPS resolution: ${spsResolution.first}x${spsResolution.second}, using: ${width}x${height}")
        }
        
        val nextConfig = DecoderCodecConfig(sps, pps, width, height)
        // A config equal to the running or the pending one changes nothing, so repeated metadata
        // does not restart the decoder.
        if (activeConfig?.isSame(nextConfig) == true ||
            pendingConfig?.isSame(nextConfig) == true
        ) return

        // Recorded as pending first, so that configureDecoder can leave it for surfaceCreated when
        // no surface exists.
        pendingConfig = nextConfig
        Log.i(logTag, "Reconfiguring decoder ${width}x$height (SPS: ${hexHead(sps)}, PPS: ${hexHead(pps)})")
        appendLog("Decoder config ${width}x$height")
        configureDecoder(nextConfig)
    }

    /**
     * Walks the frame for 3- and 4-byte start codes and reads the type byte after each. At the
     * first IDR (type 5) it returns (true, 5). Otherwise it returns false with a type: a non-IDR
     * slice (1) wins over other types, else the first type seen is kept, so SEI then slice gives
     * 1.
     */
    private fun fastNalTypeScan(data: ByteArray): Pair<Boolean, Int> {
        var pos = 0
        var primaryNalType = -1
        
        // pos + 4 < size guarantees bytes up to pos + 4 exist, which covers the type byte for both
        // start-code lengths.
        while (pos + 4 < data.size) {
            if (data[pos].toInt() == 0 && data[pos + 1].toInt() == 0) {
                val nalType: Int
                if (data[pos + 2].toInt() == 1) {
                    nalType = data[pos + 3].toInt() and 0x1F
                    pos += 4
                } else if (data[pos + 2].toInt() == 0 && pos + 4 < data.size && data[pos + 3].toInt() == 1) {
                    nalType = data[pos + 4].toInt() and 0x1F
                    pos += 5
                } else {
                    pos++
                    continue
                }
                if (nalType == 5) {
                    return Pair(true, 5)
                }
                if (nalType == 1 && primaryNalType != 5) {
                    primaryNalType = 1
                } else if (primaryNalType < 0) {
                    primaryNalType = nalType
                }
                continue
            }
            pos++
        }
        // Reached only when no IDR was found, so the first value is false; a frame with no start
        // code gives (false, -1).
        return Pair(false, primaryNalType)
    }

    // Synchronized with releaseDecoder, so the UI thread never releases the codec mid-frame.
    @Synchronized
    private fun decodeFrame(frame: ByteArray, metadata: ByteArray) {
        // Every received frame is counted, including those dropped below, so the stats "fps" is
        // packets received rather than decoded.
        framesThisSecond++
        
        if (metadata.isNotEmpty()) processMetadata(metadata)

        // Frames that arrive before a decoder is configured are discarded, not buffered.
        val codec = decoder ?: return
        if (!decoderReady) return

        // Detect keyframes from the NAL unit types
        val (isKeyframe, nalType) = fastNalTypeScan(frame)

        // Drop non-keyframes while waiting for a keyframe
        if (awaitingKeyframe && !isKeyframe && metadata.isEmpty()) {
            // Drops frames until an IDR arrives. A frame that brought metadata is let through even
            // without one.
            return
        }

        // Waits up to 100 ms (100,000 µs) for an input buffer, and the socket reader is blocked
        // meanwhile.
        val inputIndex = codec.dequeueInputBuffer(100_000L)
        if (inputIndex < 0) {
            // A skipped frame breaks the chain of reference frames, so decoding waits for the next
            // keyframe again.
            awaitingKeyframe = true
            val now = SystemClock.elapsedRealtime()
            if (now - lastFrameLogMs > 2000L) {
                appendLog("Decoder backpressure (no input buffer)")
                lastFrameLogMs = now
            }
            return
        }

        val inputBuffer = codec.getInputBuffer(inputIndex) ?: return
        inputBuffer.clear()
        val config = activeConfig
        // Keyframes get the active SPS and PPS in front, each behind a start code, so the decoder
        // can resync at any IDR. For example, a 10-byte SPS, a 4-byte PPS and a 5000-byte frame
        // give 4*2 + 10 + 4 + 5000 = 5022 bytes.
        val sampleSize = if (isKeyframe && config != null) {
            inputBuffer.put(ANNEX_B_START_CODE)
            inputBuffer.put(config.sps)
            inputBuffer.put(ANNEX_B_START_CODE)
            inputBuffer.put(config.pps)
            inputBuffer.put(frame)
            ANNEX_B_START_CODE.size * 2 + config.sps.size + config.pps.size + frame.size
        } else {
            inputBuffer.put(frame)
            frame.size
        }

        // frameTimes supplies the presentation timestamp for the buffer.
        val pts = frameTimes.next()
        // The keyframe flag follows the scan result, not whether SPS/PPS were prepended.
        val flags = if (isKeyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0

        codec.queueInputBuffer(inputIndex, 0, sampleSize, pts, flags)
        // Cleared by any queued frame, including a non-IDR one let through because it came with
        // metadata.
        awaitingKeyframe = false // Reset after queueing decodable frame
        queuedThisSecond++
        // Log queued frames at most every 3 seconds
        val now = SystemClock.elapsedRealtime()
        // Logs the type of one queued frame at most every 3 s, using the shared lastFrameLogMs.
        if (now - lastFrameLogMs > 3000L) {
            val frameType = when (nalType) {
                5 -> "IDR"
                1 -> "P"
                else -> "NAL$nalType"
            }
            appendLog("Queued $frameType: ${sampleSize}b")
            lastFrameLogMs = now
        }
    }

    private fun configureDecoder(config: DecoderCodecConfig) {
        // Without a surface the codec could not render, so the config is kept and applied from
        // surfaceCreated.
        val targetSurface = surface ?: run {
            Log.w(logTag, "Surface not ready, saving config for later")
            pendingConfig = config
            return
        }
        // Readiness drops before the release, so decodeFrame and the output thread stop using the
        // old codec.
        decoderReady = false // Reset before (re)configure
        releaseDecoder()

        // Try the parsed size first, then common fallback resolutions
        val fallbackResolutions = listOf(
            config.width to config.height,
            1920 to 1080,
            1280 to 720
        ).distinct()

        // distinct() removes repeated sizes, so a parsed 1920x1080 is tried only as 1920x1080 and
        // then 1280x720.
        var decoderConfigured = false
        for ((w, h) in fallbackResolutions) {
            try {
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                    // csd-0 and csd-1 carry the SPS and PPS, each behind a start code, as
                    // MediaCodec expects for AVC in Annex B form.
                    setByteBuffer("csd-0", ByteBuffer.wrap(ANNEX_B_START_CODE + config.sps))
                    setByteBuffer("csd-1", ByteBuffer.wrap(ANNEX_B_START_CODE + config.pps))
                    
                    // Android 11+ (API 30) low-latency mode
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // KEY_LOW_LATENCY exists only from API 30, so older devices skip it.
                        setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                    }
                    // A KEY_PRIORITY of 0 asks the codec for realtime operation.
                    setInteger(MediaFormat.KEY_PRIORITY, 0) // Realtime priority
                }
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                decoder?.configure(format, targetSurface, null, 0)
                decoder?.start()
                activeConfig = config
                // Any frames queued for an earlier codec are gone, so decoding waits for a fresh
                // IDR.
                awaitingKeyframe = true // Wait for first keyframe (IDR) before decoding
                decoderReady = true
                decoderConfigured = true
                // The output thread starts only after decoder is set and decoderReady is true.
                startDecoderOutputThread()
                Log.i(logTag, "Decoder successfully configured for ${w}x$h")
                break
            } catch (e: IllegalArgumentException) {
                // Each failure releases the half-built codec, which also clears activeConfig,
                // before the next size is tried.
                appendLog("Decoder configure failed for ${w}x$h: ${e.message}")
                Log.w(logTag, "Decoder configure failed for ${w}x$h", e)
                // Clean up decoder before the next attempt
                releaseDecoder()
            } catch (e: IllegalStateException) {
                appendLog("Decoder state error for ${w}x$h: ${e.message}")
                Log.e(logTag, "Decoder state error for ${w}x$h", e)
                releaseDecoder()
            } catch (e: Exception) {
                appendLog("Decoder unexpected error for ${w}x$h: ${e.message}")
                Log.e(logTag, "Decoder unexpected error for ${w}x$h", e)
                releaseDecoder()
            }
        }
        
        // When every size fails, no decoder exists and decodeFrame discards frames until the next
        // new config.
        if (!decoderConfigured) {
            appendLog("Decoder configuration failed for all sizes")
            activeConfig = null
        }
    }

    @Synchronized
    private fun releaseDecoder() {
        // Readiness is cleared and the output thread stopped before stop(), so nothing dequeues
        // from a codec that is being released.
        decoderReady = false
        stopDecoderOutputThread()
        try {
            decoder?.stop()
        } catch (e: IllegalStateException) {
            // already stopped
            decoder?.release()
            decoder = null
            activeConfig = null
            return
        } finally {
            // The finally block releases and clears in every case. After the catch path has
            // already set decoder to null, its release is a call on null and does nothing.
            decoder?.release()
            decoder = null
            activeConfig = null
        }
    }

    private fun startDecoderOutputThread() {
        stopDecoderOutputThread()
        Log.i(logTag, "Starting decoder output thread")
        // Dequeuing and rendering run off the reader thread, so slow input queuing does not hold
        // back display.
        decoderOutputThread = thread {
            Log.i(logTag, "Decoder output thread running")
            var lastLogMs = 0L
            var pollCount = 0
            // Keeps at most one output index; offering a new index hands back the one it replaces.
            val newestFrame = NewestFrame() // newest-wins queue for this thread
            try {
                // Runs until interrupted. stopDecoderOutputThread interrupts it and waits at most
                // 100 ms.
                while (!Thread.currentThread().isInterrupted) {
                    pollCount++
                    if (pollCount % 500 == 0) {
                        // Logs a liveness line every 500 loops.
                        Log.i(logTag, "Output thread alive: $pollCount polls, decoder=${decoder != null}, ready=$decoderReady")
                    }
                    
                    // Idle until a decoder is ready
                    val codec = decoder ?: run {
                        // Polls every 10 ms while no decoder exists, for example between a release
                        // and a reconfigure.
                        Thread.sleep(10)
                        continue
                    }
                    if (!decoderReady) {
                        Thread.sleep(10)
                        continue
                    }
                    
                    val info = MediaCodec.BufferInfo()
                    var count = 0
                    
                    // Drain all pending output buffers and release the older one,
                    // keeping only the newest: transparent frame-drop to stay live.
                    var outputIndex = codec.dequeueOutputBuffer(info, 1_000L)
                    // The first dequeue waits 1 ms. Later ones in the loop use 0, so the drain
                    // stops as soon as nothing more is ready.
                    while (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        when (outputIndex) {
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                // Uses the crop-aware size rather than the coded size.
                                val (w, h) = pictureSize(codec.outputFormat)
                                Log.i(logTag, "Output format: ${w}x$h")
                                appendLog("Output format ${w}x$h")
                                // The size is handed to the view on the UI thread.
                                runOnUiThread { surfaceView.setVideoSize(w, h) }
                            }
                            else -> {
                                // INFO_OUTPUT_BUFFERS_CHANGED or any other negative value ends the
                                // drain for this pass.
                                if (outputIndex < 0) break // any other negative index ends the drain
                                // Newest-wins: release the previous frame, keep the latest
                                newestFrame.offer(outputIndex)?.let { stale ->
                                    codec.releaseOutputBuffer(stale, false)
                                }
                            }
                        }
                        // Continues the drain without waiting.
                        outputIndex = codec.dequeueOutputBuffer(info, 0L)
                    }
                    // Render the retained newest frame to the Surface
                    newestFrame.take()?.let { newest ->
                        codec.releaseOutputBuffer(newest, true)
                        // Only the one retained buffer is rendered per pass, so count is at most 1
                        // and "Rendered" logs at most once a second.
                        decodedThisSecond++
                        count++
                    }
                    if (count > 0) {
                        val now = SystemClock.elapsedRealtime()
                        if (now - lastLogMs > 1000L) {
                            appendLog("Rendered $count frames")
                            lastLogMs = now
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception ends the thread. It is logged only if the interrupt flag is not
                // set.
                if (!Thread.currentThread().isInterrupted) {
                    Log.e(logTag, "Decoder output thread error", e)
                }
            }
        }
    }

    private fun stopDecoderOutputThread() {
        // join waits at most 100 ms. The field is cleared even if the thread is still finishing.
        decoderOutputThread?.interrupt()
        decoderOutputThread?.join(100)
        decoderOutputThread = null
    }

    private fun pictureSize(format: MediaFormat): Pair<Int, Int> {
        // Crop keys hold inclusive edges, so crop-right 1919 and crop-left 0 give a width of 1920.
        // Without crop keys the coded size is kept.
        var width = format.getInteger(MediaFormat.KEY_WIDTH)
        var height = format.getInteger(MediaFormat.KEY_HEIGHT)
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left")
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top")
        }
        return width to height
    }

    private fun updateStatus(text: String) {
        // Callable from any thread. The isInitialized check covers calls made before
        // setContentView.
        runOnUiThread { if (::statusText.isInitialized) statusText.text = text }
    }

    private fun appendLog(message: String) {
        synchronized(logLines) {
            // At most 80 lines are kept: the oldest is dropped before a new one is added.
            if (logLines.size >= 80) {
                logLines.removeFirst()
            }
            logLines.addLast("${logClock.format(Date())} $message")
        }
        // The whole buffer is joined again under the lock on the UI thread, so the view shows a
        // consistent snapshot.
        runOnUiThread {
            if (::logText.isInitialized) {
                logText.text = synchronized(logLines) {
                    logLines.joinToString("\n")
                }
            }
        }
    }

    private fun hexHead(data: ByteArray, maxBytes: Int = 8): String {
        // Formats up to maxBytes bytes as space-separated uppercase hex; for example, the bytes
        // 0x01 and 0xAB give "01 AB".
        val len = minOf(maxBytes, data.size)
        val sb = StringBuilder()
        for (i in 0 until len) {
            if (i > 0) sb.append(' ')
            sb.append("%02X".format(data[i]))
        }
        return sb.toString()
    }

    private fun readIntBigEndian(data: ByteArray, offset: Int): Int {
        // Bytes 00 00 01 00 give 256. Each byte is masked with 0xFF so that negative bytes do not
        // sign-extend. The caller ensures four bytes exist at offset.
        return ((data[offset].toInt() and 0xFF) shl 24) or
            ((data[offset + 1].toInt() and 0xFF) shl 16) or
            ((data[offset + 2].toInt() and 0xFF) shl 8) or
            (data[offset + 3].toInt() and 0xFF)
    }

    private fun readIntLittleEndian(data: ByteArray, offset: Int): Int {
        // Same masking, least significant byte first: 00 01 00 00 gives 256.
        return (data[offset].toInt() and 0xFF) or
            ((data[offset + 1].toInt() and 0xFF) shl 8) or
            ((data[offset + 2].toInt() and 0xFF) shl 16) or
            ((data[offset + 3].toInt() and 0xFF) shl 24)
    }

    private fun startStatsTicker() {
        statsTicker = object : Runnable {
            override fun run() {
                // Show frames received, queued, and decoded - useful for diagnosing decode pipeline
                val recv = framesThisSecond
                // 250,000 bytes received in a second show as 2000 kbps.
                val kbps = (bytesThisSecond * 8) / 1000
                val dec = decodedThisSecond
                val queued = queuedThisSecond
                statsText.text = "fps: $recv  que: $queued  dec: $dec  kbps: $kbps"
                // Kept for the session heartbeat before the counter is zeroed.
                framesLastSecond = recv
                framesThisSecond = 0L
                bytesThisSecond = 0L
                decodedThisSecond = 0L
                queuedThisSecond = 0L
                statsHandler.postDelayed(this, 1000L)
            }
        }
        // The first run is immediate; after that it repeats every second.
        statsHandler.post(statsTicker!!)
    }

    private fun convertAnnexBToAvcc(data: ByteArray): ByteArray {
        // Splits at start codes, then rewrites each unit with a length prefix.
        val nalUnits = parseNalUnits(data)
        return convertNalUnitsToAvcc(nalUnits)
    }

    /**
     * Each NAL is written as a 4-byte big-endian length followed by its bytes, so a 10-byte NAL
     * becomes 14 bytes starting 00 00 00 0A.
     */
    private fun convertNalUnitsToAvcc(nalUnits: List<ByteArray>): ByteArray {
        var totalLength = 0
        for (nal in nalUnits) {
            totalLength += 4 + nal.size
        }
        val result = ByteArray(totalLength)
        var offset = 0
        for (nal in nalUnits) {
            val size = nal.size
            result[offset] = ((size ushr 24) and 0xFF).toByte()
            result[offset + 1] = ((size ushr 16) and 0xFF).toByte()
            result[offset + 2] = ((size ushr 8) and 0xFF).toByte()
            result[offset + 3] = (size and 0xFF).toByte()
            System.arraycopy(nal, 0, result, offset + 4, size)
            offset += 4 + size
        }
        return result
    }

    /**
     * First finds the offsets of the 00 00 01 and 00 00 00 01 start codes, then cuts each unit
     * from after its start code to the next one or to the end. Example: 00 00 00 01 AA BB 00 00 01
     * CC gives [AA BB] and [CC].
     */
    private fun parseNalUnits(data: ByteArray): List<ByteArray> {
        val indices = ArrayList<Int>()
        var i = 0
        // Stops when fewer than four bytes remain, so a start code in the last three bytes is not
        // found.
        while (i + 3 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) {
                if (data[i + 2].toInt() == 1) {
                    indices.add(i)
                    i += 3
                    continue
                }
                // A 4-byte code is matched by its leading 00 00 00 01, so its start index is the
                // first zero.
                if (i + 3 < data.size && data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1) {
                    indices.add(i)
                    i += 4
                    continue
                }
            }
            i++
        }
        val nalUnits = ArrayList<ByteArray>()
        for (idx in indices.indices) {
            val start = indices[idx]
            val end = if (idx + 1 < indices.size) indices[idx + 1] else data.size
            // The header length is worked out again from the byte at start + 2: a value of 1 means
            // the 3-byte code.
            val headerLength = if (data[start + 2].toInt() == 1) 3 else 4
            val payloadStart = start + headerLength
            // Empty units, from two start codes in a row, are dropped.
            if (payloadStart < end) {
                nalUnits.add(data.copyOfRange(payloadStart, end))
            }
        }
        return nalUnits
    }

    private fun parseSpsDimensions(sps: ByteArray): Pair<Int, Int>? {
        if (sps.isEmpty()) return null
        // The first byte is the NAL header. It is dropped before the emulation prevention bytes
        // are removed.
        val rbsp = removeEmulationPreventionBytes(sps.copyOfRange(1, sps.size))
        if (rbsp.size < 4) {
            Log.w(logTag, "SPS too short after removing emulation prevention: ${rbsp.size} bytes")
            return null
        }
        val reader = BitReader(rbsp)
        // Reads profile_idc, then skips the constraint flags, level and SPS id to reach the fields
        // that decide the size.
        val profileIdc = reader.readBits(8)
        Log.d(logTag, "SPS profile_idc=$profileIdc, rbsp size=${rbsp.size}, sps hex=${hexHead(sps, 16)}")
        reader.readBits(8) // constraint flags
        reader.readBits(8) // level_idc
        reader.readUE() // seq_parameter_set_id

        var chromaFormatIdc = 1
        // These profiles carry chroma format, bit depth and scaling lists in the SPS. For the
        // others, the chroma format stays 1 (4:2:0).
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 ||
            profileIdc == 244 || profileIdc == 44 || profileIdc == 83 ||
            profileIdc == 86 || profileIdc == 118 || profileIdc == 128 ||
            profileIdc == 138 || profileIdc == 139 || profileIdc == 134
        ) {
            chromaFormatIdc = reader.readUE()
            if (chromaFormatIdc == 3) {
                reader.readBit() // separate_colour_plane_flag
            }
            reader.readUE() // bit_depth_luma_minus8
            reader.readUE() // bit_depth_chroma_minus8
            reader.readBit() // qpprime_y_zero_transform_bypass_flag
            val seqScalingMatrixPresent = reader.readBit()
            if (seqScalingMatrixPresent == 1) {
                // 4:4:4 has 12 scaling lists, other formats 8. The first six are 4x4 (16 entries),
                // the rest 8x8 (64).
                val count = if (chromaFormatIdc == 3) 12 else 8
                for (i in 0 until count) {
                    val present = reader.readBit()
                    if (present == 1) {
                        val size = if (i < 6) 16 else 64
                        skipScalingList(reader, size)
                    }
                }
            }
        }

        reader.readUE() // log2_max_frame_num_minus4
        val picOrderCntType = reader.readUE()
        // The fields that follow depend on pic_order_cnt_type; type 2 has none, and the values are
        // read only to move past them.
        when (picOrderCntType) {
            0 -> reader.readUE()
            1 -> {
                reader.readBit()
                reader.readSE()
                reader.readSE()
                val cycle = reader.readUE()
                for (i in 0 until cycle) {
                    reader.readSE()
                }
            }
        }
        reader.readUE() // max_num_ref_frames
        reader.readBit() // gaps_in_frame_num_value_allowed_flag
        val picWidthInMbsMinus1 = reader.readUE()
        val picHeightInMapUnitsMinus1 = reader.readUE()
        val frameMbsOnlyFlag = reader.readBit()
        // Without frame_mbs_only, one more flag is present and the height is counted in field
        // pairs.
        if (frameMbsOnlyFlag == 0) {
            reader.readBit() // mb_adaptive_frame_field_flag
        }
        reader.readBit() // direct_8x8_inference_flag
        val frameCroppingFlag = reader.readBit()
        var cropLeft = 0
        var cropRight = 0
        var cropTop = 0
        var cropBottom = 0
        if (frameCroppingFlag == 1) {
            cropLeft = reader.readUE()
            cropRight = reader.readUE()
            cropTop = reader.readUE()
            cropBottom = reader.readUE()
        }

        // Worked example: a width minus1 of 119 gives 1920, and a height minus1 of 67 gives 1088.
        // With frame_mbs_only 1, chroma format 1 and a crop bottom of 4, cropUnitY is 2, which
        // trims 8 rows to give 1080.
        val width = (picWidthInMbsMinus1 + 1) * 16
        val height = (picHeightInMapUnitsMinus1 + 1) * 16 * (if (frameMbsOnlyFlag == 0) 2 else 1)
        Log.d(logTag, "SPS parse: picWidthInMbsMinus1=$picWidthInMbsMinus1, picHeightInMapUnitsMinus1=$picHeightInMapUnitsMinus1, frameMbsOnlyFlag=$frameMbsOnlyFlag, raw=${width}x${height}")
        // The crop units follow the chroma subsampling: 4:2:0 crops in steps of 2 both ways, 4:4:4
        // in steps of 1.
        val subWidthC = if (chromaFormatIdc == 3) 1 else 2
        val subHeightC = if (chromaFormatIdc == 1) 2 else 1
        val cropUnitX = subWidthC
        val cropUnitY = subHeightC * (if (frameMbsOnlyFlag == 0) 2 else 1)
        val croppedWidth = width - (cropLeft + cropRight) * cropUnitX
        val croppedHeight = height - (cropTop + cropBottom) * cropUnitY
        return Pair(croppedWidth, croppedHeight)
    }

    private fun removeEmulationPreventionBytes(data: ByteArray): ByteArray {
        // Every 00 00 03 loses its 03, so 00 00 03 01 becomes 00 00 01. The output is sized like
        // the input and trimmed at the end.
        val output = ByteArray(data.size)
        var outIndex = 0
        var i = 0
        while (i < data.size) {
            if (i + 2 < data.size && data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 3) {
                output[outIndex++] = data[i]
                output[outIndex++] = data[i + 1]
                i += 3
                continue
            }
            output[outIndex++] = data[i]
            i++
        }
        return output.copyOf(outIndex)
    }

    private fun skipScalingList(reader: BitReader, size: Int) {
        // Decodes the delta-coded scale entries only to move the reader forward; the values are
        // discarded. Once nextScale is 0, no more deltas are read.
        var lastScale = 8
        var nextScale = 8
        for (i in 0 until size) {
            if (nextScale != 0) {
                val deltaScale = reader.readSE()
                nextScale = (lastScale + deltaScale + 256) % 256
            }
            lastScale = if (nextScale == 0) lastScale else nextScale
        }
    }

    /**
     * Reads bits most significant first across bytes. Past the end it returns 0 bits instead of
     * throwing.
     */
    private class BitReader(private val data: ByteArray) {
        private var byteIndex = 0
        private var bitIndex = 0

        fun readBit(): Int {
            if (byteIndex >= data.size) return 0
            val bit = (data[byteIndex].toInt() shr (7 - bitIndex)) and 0x1
            bitIndex++
            if (bitIndex == 8) {
                bitIndex = 0
                byteIndex++
            }
            return bit
        }

        fun readBits(count: Int): Int {
            var value = 0
            for (i in 0 until count) {
                value = (value shl 1) or readBit()
            }
            return value
        }

        /**
         * Exp-Golomb: the bits 00111 give two leading zeros, then the suffix 11 = 3, so (1 shl 2)
         * - 1 + 3 = 6. A single 1 bit gives 0.
         */
        fun readUE(): Int {
            var leadingZeroBits = 0
            while (readBit() == 0 && leadingZeroBits < 32) {
                leadingZeroBits++
            }
            if (leadingZeroBits == 0) return 0
            return (1 shl leadingZeroBits) - 1 + readBits(leadingZeroBits)
        }

        /**
         * Maps ue 0, 1, 2, 3, 4 to 0, +1, -1, +2, -2.
         */
        fun readSE(): Int {
            val ue = readUE()
            val sign = if (ue % 2 == 0) -1 else 1
            return sign * ((ue + 1) / 2)
        }
    }

    /**
     * A data class's generated equals compares arrays by reference, so isSame compares SPS and PPS
     * by content instead.
     */
    private data class DecoderCodecConfig(
        val sps: ByteArray,
        val pps: ByteArray,
        val width: Int,
        val height: Int
    ) {
        fun isSame(other: DecoderCodecConfig): Boolean {
            return width == other.width &&
                height == other.height &&
                sps.contentEquals(other.sps) &&
                pps.contentEquals(other.pps)
        }
    }

    private fun setupTouchForwarding() {
        // Coordinates are normalized to the view's size, so (0,0) is the top-left and (1,1) the
        // bottom-right, whatever the host's resolution.
        surfaceView.setOnTouchListener { v, event ->
            // The view still sees the touch, so a long press can open the mode dialog.
            v.onTouchEvent(event)
            val normalizedX = event.x / v.width
            val normalizedY = event.y / v.height

            // Message type codes: 1 for down, 2 for up or cancel, 0 for move, 3 for scroll; the
            // button byte is always 0.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val msg = buildInputMessage(1, normalizedX, normalizedY, 0, 0f, 0f)
                    // offer drops the event when 128 messages are already waiting.
                    inputSendQueue.offer(msg)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val msg = buildInputMessage(2, normalizedX, normalizedY, 0, 0f, 0f)
                    inputSendQueue.offer(msg)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val msg = buildInputMessage(0, normalizedX, normalizedY, 0, 0f, 0f)
                    inputSendQueue.offer(msg)
                    true
                }
                MotionEvent.ACTION_SCROLL -> {
                    val scrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
                    val scrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
                    val msg = buildInputMessage(3, normalizedX, normalizedY, 0, scrollX, scrollY)
                    inputSendQueue.offer(msg)
                    true
                }
                else -> false
            }
        }
        // DeX / external mouse scroll via GenericMotionEvent
        surfaceView.setOnGenericMotionListener { v, event ->
            if (event.action == MotionEvent.ACTION_SCROLL) {
                // Wheel scrolling from a mouse arrives as a generic motion event, which this
                // listener handles the same way as the touch path.
                val normalizedX = event.x / v.width
                val normalizedY = event.y / v.height
                val scrollY = event.getAxisValue(MotionEvent.AXIS_VSCROLL)
                val scrollX = event.getAxisValue(MotionEvent.AXIS_HSCROLL)
                val msg = buildInputMessage(3, normalizedX, normalizedY, 0, scrollX, scrollY)
                inputSendQueue.offer(msg)
                true
            } else false
        }
        Log.i(logTag, "Touch forwarding enabled on surface")
    }

    private fun buildInputMessage(type: Byte, x: Float, y: Float, button: Byte, scrollX: Float, scrollY: Float): ByteArray {
        // 18 little-endian bytes: type (1), x (4), y (4), button (1), scrollX (4), scrollY (4).
        val buf = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(type)
        buf.putFloat(x)
        buf.putFloat(y)
        buf.put(button)
        buf.putFloat(scrollX)
        buf.putFloat(scrollY)
        return buf.array()
    }

    private fun startInputSender(target: ReconnectionManager.ConnectionTarget, generation: Int) {
        val address = "${target.address}:${target.inputPort}"
        thread {
            try {
                // use closes the input socket when the loop ends or throws.
                Socket().use { inputSocket ->
                    inputSocket.connect(InetSocketAddress(target.address, target.inputPort), 10_000)
                    val output = inputSocket.getOutputStream()
                    Log.i(logTag, "Input socket connected to $address")
                    appendLog("Input connected ($address)")
                    // Events queued before the input socket connected are discarded.
                    inputSendQueue.clear()
                    // Exits within about 500 ms of a generation change, since poll wakes at least
                    // that often.
                    while (generation == streamGeneration) {
                        val msg = inputSendQueue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                        output.write(msg)
                        output.flush()
                    }
                }
            } catch (e: Exception) {
                // Errors from a stream that has since ended are not reported.
                if (generation == streamGeneration) {
                    Log.e(logTag, "Input socket error", e)
                    appendLog("Input connection failed: ${e.message}")
                }
            }
        }
    }
}

/**
 * Four-byte Annex B start code. It goes in front of the SPS and PPS in the csd buffers and in
 * front of each one on keyframes.
 */
private val ANNEX_B_START_CODE = byteArrayOf(0, 0, 0, 1)
