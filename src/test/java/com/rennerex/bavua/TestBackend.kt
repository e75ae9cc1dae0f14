/*
 * Runs a JDK HttpServer on a loopback ephemeral port. It records every request as a Call and
 * answers it from a route table keyed by "METHOD path", falling back to a 404 error reply. Tests
 * register handlers with on, read what arrived through calls, and build replies with the companion
 * helpers. pointApp writes the server's URL into the app's cached config, and signIn registers the
 * Google route before calling ApiClient. waitFor is the shared polling loop: it idles the
 * Robolectric main looper between checks, so posted work runs while server and socket threads
 * proceed.
 */
package com.rennerex.bavua

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * A backend inside the test, on loopback: each request is answered by the handler set for its
 * method and path (404 otherwise), and every request is recorded.
 */
class TestBackend : AutoCloseable {
    class Call(val method: String, val path: String, val query: String?, val token: String?, val body: String) {
        /**
         * A blank body parses as an empty object, so a body-less call can still be queried.
         */
        fun json() = if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    class Reply(val status: Int, val body: String = "{}")

    /**
     * Port 0 makes the system pick a free port, and backlog 0 takes the default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Handlers run on the server's pool threads while tests register routes, hence a concurrent
     * map.
     */
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    val calls = CopyOnWriteArrayList<Call>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val call = Call(
                exchange.requestMethod,
                exchange.requestURI.path,
                exchange.requestURI.rawQuery,
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                exchange.requestBody.bufferedReader().readText(),
            )
            // The call is recorded before its handler runs, so a handler that blocks, such as one
            // waiting on a latch, is already counted.
            calls += call
            // The key uses the path without its query string. Any unregistered route gets a 404
            // with code NOT_FOUND.
            val reply = routes["${call.method} ${call.path}"]?.invoke(call) ?: error(404, "NOT_FOUND")
            val bytes = reply.body.toByteArray()
            // A length of -1 tells HttpServer there is no body, which is what an empty reply body
            // sends.
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        // A cached pool lets a blocking handler wait without stalling other requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun on(method: String, path: String, handler: (Call) -> Reply) {
        // Registering the same method and path again replaces the earlier handler.
        routes["$method $path"] = handler
    }

    fun calls(method: String, path: String) = calls.filter { it.method == method && it.path == path }

    /** Points the app here through its cached config, the setting it reads at start. */
    fun pointApp(context: Context) {
        // commit writes synchronously, so AppConfig.initialize reads the new URL.
        context.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
            .putString("cached_config", JSONObject().put("apiBaseUrl", url).toString()).commit()
        AppConfig.initialize(context)
    }

    /** Signs [context]'s app in through the Google token route, with [tier] on the profile. */
    fun signIn(context: Context, tier: String = "free") {
        on("POST", "/api/auth/google") { ok(session("access-1", tier)) }
        // getOrThrow fails the test at once if sign-in does not succeed.
        ApiClient(context).signInWithGoogle("id-token").getOrThrow()
    }

    override fun close() = server.stop(0)

    companion object {
        fun ok(json: JSONObject = JSONObject()) = Reply(200, json.toString())

        // With a null code, org.json's put removes the key, so the reply carries only the message.
        fun error(status: Int, code: String?, message: String = "refused") =
            Reply(status, JSONObject().put("code", code).put("message", message).toString())

        fun user(tier: String = "free") = JSONObject().put("name", "Test User")
            .put("email", "user@example.com").put("effectiveTier", tier).put("deviceCount", 1)

        fun session(access: String, tier: String = "free") = JSONObject().put("accessToken", access)
            .put("refreshToken", "refresh-1").put("user", user(tier))

        // isActive is true for every tier except "free".
        fun status(tier: String = "free") = JSONObject().put("effectiveTier", tier)
            .put("isActive", tier != "free").put("billingId", "billing-1")
    }
}

/** Runs the main looper until [done] holds, while sockets and threads work; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // The time limit is checked before each idle, so a condition that never holds throws
        // "timed out" after about timeoutMs.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives socket and server threads time to make progress between checks.
        Thread.sleep(20)
    }
}
