/*
 * Makes blocking HttpURLConnection calls on Dispatchers.IO. Its four public entry points all
 * funnel into request. request builds the URL, sets timeouts and the Bearer header from the
 * current session, and lets an optional write lambda send a body. A non-2xx status then becomes a
 * toast plus ApiException; otherwise a read lambda parses JSON or collects bytes. A 401 also
 * clears the SessionStore and fires AppEvents.unauthorized.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.ApiException
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.SessionStore
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 二进制响应（账单导出）：响应头名一律小写。 */
class BinaryResponse(val bytes: ByteArray, val headers: Map<String, String>)

/**
 * HTTP 客户端（HttpURLConnection）。JSON 经 AppJson 收发，带会话的 Bearer token。
 * 非 2xx：toast 服务端 message 并抛 ApiException；401 另清除失效的登录并发 AppEvents.unauthorized。
 * silent = true 时出错不 toast（后台加载）。
 */
class ApiClient(baseUrl: String, private val session: SessionStore) {
    private val base = baseUrl.trimEnd('/')

    suspend fun get(path: String, query: Map<String, Any?> = emptyMap(), silent: Boolean = false): JsonElement =
        request("GET", path, query, silent) { parse(it) }

    suspend fun post(path: String, body: JsonObject = JsonObject(emptyMap()), silent: Boolean = false, auth: Boolean = true): JsonElement =
        request("POST", path, emptyMap(), silent, auth, write = {
            it.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            send(it, body.toString().toByteArray())
        }) { parse(it) }

    suspend fun getBytes(path: String, query: Map<String, Any?> = emptyMap()): BinaryResponse =
        request("GET", path, query, false) { conn ->
            val bytes = conn.inputStream.use { it.readBytes() }
            // headerFields lists the status line under a null key, so that entry is dropped before
            // lowercasing. Repeated headers are joined with commas.
            val headers = conn.headerFields.filterKeys { it != null }
                .map { (k, v) -> k.lowercase() to v.joinToString(",") }.toMap()
            BinaryResponse(bytes, headers)
        }

    /** multipart/form-data：普通字段 + 一个文件字段。 */
    suspend fun postMultipart(
        path: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
    ): JsonElement {
        // nanoTime makes the multipart delimiter differ from call to call.
        val boundary = "----pritarel${System.nanoTime()}"
        val head = buildString {
            fields.forEach { (k, v) ->
                append("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n")
            }
            // Quotes in fileName become %22 so the filename parameter stays one quoted string.
            // Field names and values are inserted unescaped.
            append("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"${fileName.replace("\"", "%22")}\"\r\n")
            append("Content-Type: $mime\r\n\r\n")
        }.toByteArray()
        val tail = "\r\n--$boundary--\r\n".toByteArray()
        return request("POST", path, emptyMap(), false, write = {
            it.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            it.doOutput = true
            it.setFixedLengthStreamingMode(head.size.toLong() + bytes.size + tail.size)
            it.outputStream.use { out -> out.write(head); out.write(bytes); out.write(tail) }
        }) { parse(it) }
    }

    private fun send(conn: HttpURLConnection, bytes: ByteArray) {
        conn.doOutput = true
        // Fixed-length streaming sends a Content-Length and writes the body without buffering it
        // all in the connection.
        conn.setFixedLengthStreamingMode(bytes.size)
        conn.outputStream.use { it.write(bytes) }
    }

    private fun parse(conn: HttpURLConnection): JsonElement {
        val text = conn.inputStream.use { it.readBytes().decodeToString() }
        // A blank 2xx body becomes an empty object, so decoding into a type with defaults still
        // succeeds.
        return if (text.isBlank()) JsonObject(emptyMap()) else AppJson.instance.parseToJsonElement(text)
    }

    private fun url(path: String, query: Map<String, Any?>): String {
        // Entries with null values are dropped entirely, and only values are URL-encoded, not
        // keys. For example, {type=null, order="desc"} gives "?order=desc".
        val q = query.filterValues { it != null }.entries.joinToString("&") { (k, v) ->
            "$k=" + URLEncoder.encode(v.toString(), "UTF-8")
        }
        return base + path + if (q.isEmpty()) "" else "?$q"
    }

    private suspend fun <T> request(
        method: String,
        path: String,
        query: Map<String, Any?>,
        silent: Boolean,
        auth: Boolean = true,
        write: ((HttpURLConnection) -> Unit)? = null,
        read: (HttpURLConnection) -> T,
    ): T = withContext(Dispatchers.IO) {
        val conn = URL(url(path, query)).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Accept", "application/json")
            val token = session.state.value.token
            // The token is read at call time, so a fresh login is picked up at once. auth = false
            // leaves the header off even when logged in.
            if (auth && token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $token")
            write?.invoke(conn)
            // Reading responseCode sends the request and waits for the status, whether or not
            // write opened an output stream.
            val status = conn.responseCode
            if (status !in 200..299) {
                // The error body may be absent or unreadable. Either case gives an empty string.
                val text = runCatching { conn.errorStream?.use { it.readBytes().decodeToString() } }.getOrNull().orEmpty()
                // The server's "message" field is used when present. If the body is not JSON or
                // the field is blank, the text falls back to the status, e.g. 500 gives
                // "请求失败（500）".
                val message = runCatching { AppJson.instance.parseToJsonElement(text).fieldOrNull("message").asStringOrEmpty() }
                    .getOrDefault("").ifBlank { "请求失败（$status）" }
                if (!silent) AppEvents.toast(message)
                // The login is cleared and the signal fired before throwing, even for silent
                // requests.
                if (status == 401) {
                    session.clearLogin()
                    AppEvents.emitUnauthorized()
                }
                throw ApiException(status, message)
            }
            read(conn)
        } catch (e: IOException) {
            if (!silent) AppEvents.toast("网络异常，请稍后重试")
            throw e
        } finally {
            // Runs on every path, including right after read returns, so each read lambda must
            // consume the stream itself.
            conn.disconnect()
        }
    }
}
