/*
 * Sends the translation providers' HTTP requests and turns every outcome into an HttpResponse
 * rather than an exception. get, post and postForm all lead into request. It opens one connection,
 * sets the 10-second connect and read timeouts and the headers, writes any body as UTF-8, and
 * reads the reply as UTF-8 text.
 */
package com.talvolia.chatplus.translator

import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets

object TranslationHttp {
    private const val TIMEOUT_MS = 10_000

    /** responseCode 0 means no response came back; body then holds the error. */
    data class HttpResponse(val responseCode: Int, val body: String)

    fun get(url: String, headers: Map<String, String> = emptyMap()): HttpResponse =
        request("GET", url, null, headers)

    fun post(url: String, body: String, contentType: String, headers: Map<String, String> = emptyMap()): HttpResponse =
        request("POST", url, body, headers + ("Content-Type" to contentType))

    fun postForm(url: String, body: String, headers: Map<String, String> = emptyMap()): HttpResponse =
        post(url, body, "application/x-www-form-urlencoded", headers)

    private fun request(method: String, url: String, body: String?, headers: Map<String, String>): HttpResponse {
        return try {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                headers.forEach(connection::setRequestProperty)
                if (body != null) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }
                }
                val code = connection.responseCode
                // An error status keeps its body, which the providers read for the reason.
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                HttpResponse(code, stream?.use { String(it.readAllBytes(), StandardCharsets.UTF_8) } ?: "")
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            HttpResponse(0, e.toString())
        }
    }
}
