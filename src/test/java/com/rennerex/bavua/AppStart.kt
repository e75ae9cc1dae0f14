/*
 * Runs the whole app under Robolectric, with native graphics on a landscape 1280x800dp screen. It
 * runs against two Python processes on loopback and reports what the last activity shows. start
 * picks a free port, launches the backend and host scripts and waits until both ports accept
 * connections. It then writes a cached config holding the backend URL before AppConfig.initialize
 * reads it, and registers an AVC decoder. Next it creates the startup provider and launches the
 * launcher activity. A loop then advances the main looper, answers NSD and follows each newly
 * started activity. The visible texts go to stdout and a PNG of the final screen goes under
 * target.
 */
package com.rennerex.bavua

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The start: runs the app as Android would, against stubs/backend and stubs/host on loopback.
 * Not part of the test run; `mvn -B test -Dtest=AppStart` (README); the stand-ins log to target/stub-*.log. It plays the host's part only:
 * the decoder, the network that NSD sees, and the config setting that points the app at the backend.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class AppStart {
    @Test
    fun start() {
        // Binding port 0 lets the OS choose a free port. The socket is closed at once so that the
        // backend script can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // redirectErrorStream merges each process's stderr into its stdout, and both are written
        // to one log file per process.
        val stubs = mapOf(
            "backend" to listOf("python3", "stubs/backend/server.py", "$port"),
            "host" to listOf("python3", "stubs/host/host.py", "--width", "1280", "--height", "720", "--fps", "30"),
        ).map { (name, command) ->
            ProcessBuilder(command).redirectErrorStream(true).redirectOutput(File("target/stub-$name.log")).start()
        }
        // finally destroys both processes even when a wait or an assertion throws.
        try {
            // The backend's port and the stream port must both accept connections before the app
            // starts.
            listOf(port, AppConfig.streamPort).forEach { awaitPort(it) }
            val app = RuntimeEnvironment.getApplication()
            // The config is committed before initialize so that the app starts with the backend's
            // loopback URL.
            app.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("cached_config", JSONObject().put("apiBaseUrl", "http://127.0.0.1:$port").toString())
                .commit()
            AppConfig.initialize(app)
            // Registers an AVC decoder with ShadowMediaCodec so the app can create one. The
            // callback does nothing with the buffers.
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { _, _ -> })

            // Android creates the manifest's providers before the first activity.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val launcher = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
            // setup takes the activity through create, start and resume.
            var activity: android.app.Activity = Robolectric.buildActivity(launcher, launch).setup().get()
            // Fifty rounds, each with 100 ms of looper time and a 100 ms real sleep, add up to
            // about ten seconds. Idling runs the main thread's posted work, and the sleep lets
            // work off the main thread proceed.
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                answerDiscovery(app)
                Thread.sleep(100)
                // Robolectric removes an intent from its queue when nextStartedActivity reads it,
                // so each started activity is followed once and becomes the one checked in the
                // next round.
                val next = shadowOf(activity).nextStartedActivity
                if (next != null) activity = Robolectric.buildActivity(
                    Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next,
                ).setup().get()
            }
            println("Activity shown: ${activity.javaClass.name}")
            printTexts(activity.window.decorView)
            screenshot(activity.window.decorView)
        } finally {
            stubs.forEach { it.destroy() }
        }
    }

    private fun awaitPort(port: Int) {
        repeat(100) {
            // A connection that opens and closes means something listens. 100 tries 100 ms apart
            // give about ten seconds before the error.
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("nothing listens on port $port")
    }

    /**
     * Collects every listener already answered. add returns false for one already present, and
     * that is how the filters below skip it.
     */
    private val answered = mutableSetOf<Any>()

    /** The network's part in NSD: the host stand-in answers, once, each discovery the app started. */
    private fun answerDiscovery(context: Context) {
        // The shadow exposes the listeners that the app registered with NsdManager.
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply {
            serviceName = "host-stand-in"
            serviceType = NetworkDiscovery.SERVICE_TYPE
        }
        nsd.getDiscoveryListeners(NetworkDiscovery.SERVICE_TYPE).orEmpty().filter(answered::add).forEach { it.onServiceFound(service) }
        // Resolve listeners are looked up by the same service info that was reported as found.
        nsd.getResolveListeners(service).orEmpty().filter(answered::add).forEach {
            // The resolved service carries loopback as its host and the stream port as its port.
            // Its TXT attributes hold the device id and the input port as text.
            it.onServiceResolved(service.apply {
                host = InetAddress.getLoopbackAddress()
                port = AppConfig.streamPort
                setAttribute(NetworkDiscovery.TXT_DEVICE_ID, "host-stand-in")
                setAttribute(NetworkDiscovery.TXT_INPUT_PORT, "${AppConfig.inputPort}")
            })
        }
    }

    private fun printTexts(view: View) {
        // A view that is not shown is skipped along with all its children, so only what is on
        // screen is printed.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun screenshot(root: View) {
        val file = File("target/app-start.png")
        // runCatching keeps a drawing or write failure from failing the run; the failure is only
        // reported.
        runCatching {
            // Each side is at least 1 because createBitmap rejects a zero width or height, which a
            // root that was never laid out would have.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screenshot: ${file.absolutePath}") }
            .onFailure { println("No screenshot: ${it.message}") }
    }
}
