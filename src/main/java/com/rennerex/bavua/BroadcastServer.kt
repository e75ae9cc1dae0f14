/*
 * Runs a TCP listener on a background daemon thread and copies each frame to every connected
 * socket. start launches the accept loop, which adds sockets to a copy-on-write client list.
 * broadcastFrame writes one length-prefixed frame to each client and drops those whose write
 * throws. stop closes all clients and the listening socket, which ends the accept loop. Nothing
 * reads from client sockets.
 */
package com.rennerex.bavua

import android.util.Log
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * TCP server that broadcasts frames to connected receivers.
 * Wire format: [4-byte length][4-byte metaLen][metadata][payload]
 */
class BroadcastServer(private val port: Int = DEFAULT_STREAM_PORT) {

    companion object {
        private const val TAG = "BroadcastServer"
    }

    /**
     * Set by the accept thread once bound; if stop has nulled it, the accept loop breaks out.
     */
    private var serverSocket: ServerSocket? = null
    private val clients = CopyOnWriteArrayList<ClientConnection>()

    @Volatile
    var isRunning = false
        private set

    val clientCount: Int get() = clients.size

    fun start() {
        // Repeated calls while running return without starting another thread.
        if (isRunning) return
        isRunning = true
        Thread {
            try {
                serverSocket = ServerSocket(port)
                Log.i(TAG, "Broadcast server listening on port $port")
                while (isRunning) {
                    val socket = serverSocket?.accept() ?: break
                    // Disables Nagle batching so small frames go out at once; the 2 MiB send
                    // buffer absorbs large payloads.
                    socket.tcpNoDelay = true
                    socket.sendBufferSize = 2 * 1024 * 1024
                    val client = ClientConnection(socket)
                    clients.add(client)
                    Log.i(TAG, "Client connected: ${socket.inetAddress.hostAddress} (${clients.size} total)")
                }
            } catch (e: Exception) {
                // Closing the socket in stop also throws out of accept, but stop cleared isRunning
                // first, so that case is not logged.
                if (isRunning) {
                    Log.e(TAG, "Server error", e)
                    // Nothing listens any more, so the server is marked stopped and start can
                    // run again.
                    isRunning = false
                    try { serverSocket?.close() } catch (_: Exception) {}
                }
            }
        }.apply { name = "BroadcastServer-Accept"; isDaemon = true; start() }
    }

    fun stop() {
        // Cleared before the socket is closed so the accept thread treats its exception as
        // shutdown.
        isRunning = false
        clients.forEach { it.close() }
        clients.clear()
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
    }

    /**
     * Broadcast a complete frame (metadata + payload) to all connected clients.
     * Clients whose write fails are dropped and closed.
     */
    fun broadcastFrame(metadata: ByteArray, payload: ByteArray) {
        if (clients.isEmpty()) return
        // Counts the metaLen field, metadata and payload but not itself: 10 metadata bytes and 100
        // payload bytes give 114.
        val frameSize = 4 + metadata.size + payload.size
        val header = ByteBuffer.allocate(8)
            .putInt(frameSize)
            .putInt(metadata.size)
            .array()

        val deadClients = mutableListOf<ClientConnection>()
        // The copy-on-write list iterates a snapshot, so a client accepted mid-broadcast first
        // receives the next frame.
        for (client in clients) {
            if (!client.send(header, metadata, payload)) {
                deadClients.add(client)
            }
        }
        if (deadClients.isNotEmpty()) {
            clients.removeAll(deadClients.toSet())
            deadClients.forEach { it.close() }
            Log.i(TAG, "Removed ${deadClients.size} disconnected client(s) (${clients.size} remaining)")
        }
    }

    private class ClientConnection(private val socket: Socket) {
        private val output: OutputStream = socket.getOutputStream()
        private val lock = Object()

        fun send(header: ByteArray, metadata: ByteArray, payload: ByteArray): Boolean {
            return try {
                // The per-client lock keeps one frame's three parts together if broadcasts
                // overlap; any write failure returns false.
                synchronized(lock) {
                    output.write(header)
                    if (metadata.isNotEmpty()) output.write(metadata)
                    output.write(payload)
                    output.flush()
                }
                true
            } catch (_: Exception) {
                false
            }
        }

        fun close() {
            try { socket.close() } catch (_: Exception) {}
        }
    }
}
