package com.rennerex.bavua

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.net.InetAddress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Finds hosts on the local network over NSD (mDNS/DNS-SD). Each service found is resolved, and
 * the resolved hosts are published in [hosts]. Discovery runs between [startDiscovery] and
 * [stopDiscovery], and only when AppConfig.enableNsdDiscovery is on.
 */
class NetworkDiscovery(context: Context) {

    companion object {
        private const val TAG = "NetworkDiscovery"

        /** The DNS-SD service type hosts advertise. */
        const val SERVICE_TYPE = "_bavua._tcp"

        /** TXT key holding the host's device ID. */
        const val TXT_DEVICE_ID = "deviceId"

        /** TXT key holding the host's input port, as decimal text. */
        const val TXT_INPUT_PORT = "inputPort"

        /** A host not seen for this long is dropped by [pruneStaleHosts]. */
        private const val STALE_AFTER_MS = 5 * 60_000L
    }

    /**
     * A resolved host. The service's port is the stream port; [lastSeenAt] is the wall-clock
     * time, in milliseconds, of its latest resolve.
     */
    data class DiscoveredHost(
        val address: InetAddress,
        val streamPort: Int,
        val inputPort: Int,
        val deviceId: String,
        val lastSeenAt: Long,
    )

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Resolved hosts by service name, in the order first found. NSD calls back on its own thread
     * and pruning runs on the caller's, so every access holds this map's lock.
     */
    private val byServiceName = LinkedHashMap<String, DiscoveredHost>()

    private val _hosts = MutableStateFlow<List<DiscoveredHost>>(emptyList())

    /** The hosts currently known, in the order first found. */
    val hosts: StateFlow<List<DiscoveredHost>> = _hosts.asStateFlow()

    /**
     * Non-null while a discovery is started and not yet stopped. Volatile because a failed start
     * clears it from NSD's thread.
     */
    @Volatile
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    /**
     * Starts looking for hosts, unless discovery is off in AppConfig or already running.
     */
    fun startDiscovery() {
        if (!AppConfig.enableNsdDiscovery || discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.i(TAG, "Discovery started for $serviceType")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.i(TAG, "Discovery stopped for $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "Discovery failed to start: $errorCode")
                // A listener that failed to start is not registered, so stopDiscovery must not
                // pass it on.
                if (discoveryListener === this) discoveryListener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "Discovery failed to stop: $errorCode")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "Found ${serviceInfo.serviceName}, resolving")
                resolve(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.i(TAG, "Lost ${serviceInfo.serviceName}")
                update { it.remove(serviceInfo.serviceName) }
            }
        }
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * Stops a running discovery. Hosts already found stay listed.
     */
    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        discoveryListener = null
        nsdManager.stopServiceDiscovery(listener)
    }

    /**
     * Drops the hosts last resolved more than five minutes ago.
     */
    fun pruneStaleHosts() {
        val cutoff = System.currentTimeMillis() - STALE_AFTER_MS
        update { found -> found.values.removeAll { it.lastSeenAt < cutoff } }
    }

    /**
     * Resolves a found service and lists it. A listener serves one resolve only, so each gets a
     * new one. The classic resolveService and host are deprecated from API 34 but still work there.
     */
    @Suppress("DEPRECATION")
    private fun resolve(serviceInfo: NsdServiceInfo) {
        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "Resolve failed for ${serviceInfo.serviceName}: $errorCode")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                val address = serviceInfo.host ?: return
                val txt = serviceInfo.attributes
                // A missing or unreadable input port falls back to the configured one; a
                // missing device ID to the address, as for a typed host.
                val inputPort = txt[TXT_INPUT_PORT]?.toString(Charsets.UTF_8)?.toIntOrNull()
                    ?: AppConfig.inputPort
                val deviceId = txt[TXT_DEVICE_ID]?.toString(Charsets.UTF_8)
                    ?: address.hostAddress
                    ?: serviceInfo.serviceName
                val host = DiscoveredHost(
                    address = address,
                    streamPort = serviceInfo.port,
                    inputPort = inputPort,
                    deviceId = deviceId,
                    lastSeenAt = System.currentTimeMillis(),
                )
                Log.i(TAG, "Resolved ${serviceInfo.serviceName}: ${address.hostAddress}:${host.streamPort}")
                update { it[serviceInfo.serviceName] = host }
            }
        })
    }

    /**
     * Changes the map under its lock and publishes the hosts it then holds.
     */
    private fun update(change: (MutableMap<String, DiscoveredHost>) -> Unit) {
        synchronized(byServiceName) {
            change(byServiceName)
            _hosts.value = byServiceName.values.toList()
        }
    }
}
