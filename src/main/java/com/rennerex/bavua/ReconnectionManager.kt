package com.rennerex.bavua

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.sequences.sequence

/**
 * Remembers the last host the client connected to and finds the best host to
 * reconnect to.
 *
 * Discovery sources, in the order they are tried:
 *  1. USB (`adb reverse` forwarding localhost to the host's stream port)
 *  2. NSD/mDNS hosts currently found on the local network
 *  3. The paired host, looked up via the backend API
 *  4. The last recorded connection for this device
 *  5. The host typed into the UI
 *
 * The recorded connection also persists the host's input-control port.
 */
class ReconnectionManager(
    private val context: Context,
    private val apiClient: ApiClient,
    private val networkDiscovery: NetworkDiscovery,
) {

    companion object {
        private const val TAG = "ReconnectionManager"
        private const val PREFS_NAME = "displaygen"

        // Preference keys for the last recorded connection.
        private const val KEY_LAST_DEVICE_ID = "last_host_device_id"
        private const val KEY_LAST_ADDRESS = "last_host_address"
        private const val KEY_LAST_STREAM_PORT = "last_stream_port"
        private const val KEY_LAST_INPUT_PORT = "last_input_port"
        private const val KEY_ENTERED_HOST = "host"

        // A host of loopback means the connection goes over USB.
        private const val LOOPBACK = "127.0.0.1"
        private const val SOURCE_USB = "usb"

        /** Short connect timeout for the USB probe, so a dead forward fails fast. */
        private const val USB_PROBE_TIMEOUT_MS = 500
    }

    /**
     * A resolved connection target. [hostDeviceId] is the host's device ID when
     * known, otherwise the address it was reached at.
     */
    data class ConnectionTarget(
        val address: String,
        val streamPort: Int,
        val inputPort: Int,
        val hostDeviceId: String,
        val source: String,
    ) {
        /**
         * USB status is decided by the source tag alone, not by the address.
         */
        val isUsb get() = source == SOURCE_USB
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The host address typed into the UI's text field, remembered across launches.
     * Empty when nothing has been entered.
     */
    var enteredHost: String
        get() = prefs.getString(KEY_ENTERED_HOST, null) ?: ""
        set(value) {
            prefs.edit { putString(KEY_ENTERED_HOST, value) }
        }

    /**
     * Builds a target for a host we are about to connect to. Port and device-ID
     * metadata is filled in from NSD when that host has been discovered (it may
     * not be, for a typed-in address), and the source distinguishes USB from a
     * manually entered address either way.
     */
    fun targetFor(host: String): ConnectionTarget {
        // The match is an exact string comparison with the numeric address, so a typed hostname
        // never picks up NSD metadata and falls back to ports 8999/9200 with the host itself as
        // its ID.
        val discovered = networkDiscovery.hosts.value.find { it.address.hostAddress == host }
        return ConnectionTarget(
            address = host,
            streamPort = discovered?.streamPort ?: DEFAULT_STREAM_PORT,
            inputPort = discovered?.inputPort ?: DEFAULT_INPUT_PORT,
            hostDeviceId = discovered?.deviceId ?: host,
            source = if (host == LOOPBACK) SOURCE_USB else "manual",
        )
    }

    /**
     * Records a successful connection so a later session can reconnect to it, and
     * reports the pairing to the backend (best-effort, off the caller's thread).
     */
    fun recordConnection(target: ConnectionTarget) {
        // USB targets are found by probing loopback, so they are not remembered.
        if (target.isUsb) return
        // The androidx edit helper applies the changes asynchronously by default, so the write
        // does not block the caller.
        prefs.edit {
            putString(KEY_LAST_DEVICE_ID, target.hostDeviceId)
            putString(KEY_LAST_ADDRESS, target.address)
            putInt(KEY_LAST_STREAM_PORT, target.streamPort)
            putInt(KEY_LAST_INPUT_PORT, target.inputPort)
        }
        Log.i(TAG, "Recorded connection: ${target.address}:${target.streamPort} (${target.source})")

        // The job is not tied to any caller scope, so it still runs if the caller is cancelled. A
        // failed report is only logged and does not undo the saved record.
        CoroutineScope(Dispatchers.IO).launch {
            if (apiClient.recordPairing(target.hostDeviceId).isSuccess) {
                Log.d(TAG, "Pairing reported to backend")
            } else {
                Log.w(TAG, "Failed to report pairing to backend")
            }
        }
    }

    /**
     * Finds the best host to connect to, trying the sources in order and
     * skipping any candidate that turns out to be this device.
     */
    suspend fun findBestHost(): ConnectionTarget? = withContext(Dispatchers.IO) {
        // A reachable USB forward wins outright; otherwise the probe costs at
        // most the short probe timeout before the other sources are tried.
        usbTarget()?.let { return@withContext it }

        val ownAddresses = LocalNetwork.addresses()
        // The sequence is lazy, so each later source (the pairing lookup, saved prefs, the typed
        // host) is only consulted when every earlier candidate was rejected as this device. The
        // NSD list is built as soon as the sequence starts.
        val candidates = sequence {
            yieldAll(discoveredTargets())
            pairedTarget()?.let { yield(it) }
            savedTarget()?.let { yield(it) }
            enteredTarget()?.let { yield(it) }
        }
        // This returns null when every source is empty or names only this device, so a saved or
        // typed address pointing back at this device is never returned.
        val target = candidates.firstOrNull { !it.isThisDevice(ownAddresses) }

        if (target != null) {
            Log.i(TAG, "Found host via ${target.source}: ${target.address}:${target.streamPort}")
        } else {
            Log.i(TAG, "No host found via any discovery method")
        }
        target
    }

    /**
     * Probes loopback for a USB host before anything else. Only meaningful
     * after `adb reverse`, which forwards loopback to the host.
     */
    private fun usbTarget(): ConnectionTarget? {
        if (!isReachable(LOOPBACK, DEFAULT_STREAM_PORT)) return null
        Log.i(TAG, "Found host via USB at $LOOPBACK:$DEFAULT_STREAM_PORT")
        return ConnectionTarget(
            address = LOOPBACK,
            streamPort = DEFAULT_STREAM_PORT,
            inputPort = DEFAULT_INPUT_PORT,
            hostDeviceId = SOURCE_USB,
            source = SOURCE_USB,
        )
    }

    /**
     * Hosts found by NSD after pruning stale ones, most recently seen first.
     * sortedByDescending is stable, so equal timestamps keep the discovery order.
     */
    private fun discoveredTargets(): List<ConnectionTarget> {
        networkDiscovery.pruneStaleHosts()
        // Hosts whose address has no textual form are dropped rather than yielded with a null
        // address.
        return networkDiscovery.hosts.value
            .sortedByDescending { it.lastSeenAt }
            .mapNotNull { host ->
                host.address.hostAddress?.let { address ->
                    ConnectionTarget(
                        address = address,
                        streamPort = host.streamPort,
                        inputPort = host.inputPort,
                        hostDeviceId = host.deviceId,
                        source = "nsd",
                    )
                }
            }
    }

    private fun pairedTarget(): ConnectionTarget? =
        apiClient.findPairingMatch()?.let {
            ConnectionTarget(
                address = it.localIp,
                streamPort = it.streamPort,
                inputPort = it.inputPort,
                hostDeviceId = it.hostDeviceId,
                source = "paired",
            )
        }

    private fun savedTarget(): ConnectionTarget? {
        // Both the address and the device ID must be present. A record missing either gives no
        // saved target, while missing ports fall back to 8999/9200.
        val address = prefs.getString(KEY_LAST_ADDRESS, null) ?: return null
        val deviceId = prefs.getString(KEY_LAST_DEVICE_ID, null) ?: return null
        return ConnectionTarget(
            address = address,
            streamPort = prefs.getInt(KEY_LAST_STREAM_PORT, DEFAULT_STREAM_PORT),
            inputPort = prefs.getInt(KEY_LAST_INPUT_PORT, DEFAULT_INPUT_PORT),
            hostDeviceId = deviceId,
            source = "saved",
        )
    }

    /**
     * An empty entry, including one explicitly set to "", yields no candidate.
     */
    private fun enteredTarget(): ConnectionTarget? =
        enteredHost.takeIf { it.isNotEmpty() }?.let { targetFor(it) }

    /**
     * Whether a resolved target turns out to be this device: either it carries
     * this device's ID, or its address resolves to loopback, the wildcard
     * address, or one of this device's own addresses.
     */
    private fun ConnectionTarget.isThisDevice(ownAddresses: Set<InetAddress>): Boolean {
        // The ID comparison comes first, so the address is only resolved, which can mean a DNS
        // lookup, when the IDs differ. This is why findBestHost runs on the IO dispatcher.
        val self = hostDeviceId == DeviceIdentity.get(context)
            || resolve(address).any {
                it.isLoopbackAddress || it.isAnyLocalAddress || it in ownAddresses
            }
        if (self) {
            Log.i(TAG, "Skipping $source host $address: it is this device")
        }
        return self
    }

    /**
     * A name that cannot be resolved gives an empty list, so that target is not treated as this
     * device and stays a candidate.
     */
    private fun resolve(host: String): List<InetAddress> = try {
        InetAddress.getAllByName(host).toList()
    } catch (_: UnknownHostException) {
        emptyList()
    }

    private fun isReachable(host: String, port: Int): Boolean {
        return try {
            // `use` closes the socket whether or not the connect succeeds. Any exception,
            // including a timeout after 500 ms, counts as unreachable.
            Socket().use { it.connect(InetSocketAddress(host, port), USB_PROBE_TIMEOUT_MS) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
