package com.rennerex.bavua

import android.content.Context
import android.net.ConnectivityManager
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketException

/**
 * This device's own network addresses.
 */
object LocalNetwork {

    /**
     * Every address of every network interface, loopback included. Empty when the interfaces
     * cannot be listed.
     */
    fun addresses(): Set<InetAddress> = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .toSet()
    } catch (_: SocketException) {
        emptySet()
    }

    /**
     * This device's LAN IPv4 address as text: the active network's IPv4 address, else the first
     * IPv4 address, not link-local, of an interface that is up and not loopback. Null when there
     * is neither.
     */
    fun ipv4Address(context: Context): String? {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val active = connectivity?.activeNetwork?.let { connectivity.getLinkProperties(it) }
        active?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.let { return it.hostAddress }
        // Without an active network's properties, the interfaces themselves are read.
        return try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLinkLocalAddress }
                ?.hostAddress
        } catch (_: SocketException) {
            null
        }
    }

    /**
     * The socket's local address as text when it is IPv4, otherwise null (also when unbound).
     */
    fun ipv4Address(socket: Socket): String? =
        (socket.localAddress as? Inet4Address)?.takeUnless { it.isAnyLocalAddress }?.hostAddress

    /**
     * The local IPv4 address that traffic to [host] would leave from. Connecting a UDP socket
     * only picks the route; nothing is sent. Null when the host cannot be resolved or routed to,
     * or the route is not IPv4.
     */
    fun ipv4AddressTowards(host: String, port: Int): String? = try {
        DatagramSocket().use { probe ->
            probe.connect(InetSocketAddress(host, port))
            (probe.localAddress as? Inet4Address)?.takeUnless { it.isAnyLocalAddress }?.hostAddress
        }
    } catch (_: Exception) {
        null
    }
}
