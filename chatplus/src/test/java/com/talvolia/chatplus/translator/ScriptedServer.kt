/*
 * Serves scripted replies over HTTPS on loopback port 443 for the provider tests. Each request is
 * recorded as one string of method, Host header, URI and body, then answered with the next queued
 * reply, or with 500 once the queue is empty. script clears both the log and the queue before
 * queuing new replies, so each call starts a fresh exchange.
 */
package com.talvolia.chatplus.translator

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

/** An HTTPS server on 443 for every service host: it answers with the scripted replies, in order, and records each request. */
class ScriptedServer {
    val requests = mutableListOf<String>()
    private val replies = ArrayDeque<Pair<Int, String>>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { exchange ->
            val body = String(exchange.requestBody.readAllBytes())
            requests += "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI} $body"
            val (status, reply) = replies.removeFirstOrNull() ?: (500 to "no reply scripted")
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun script(vararg next: Pair<Int, String>) {
        requests.clear()
        replies.clear()
        replies += next
    }

    fun stop() = server.stop(0)
}
