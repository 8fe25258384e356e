/*
 * Sends the app's three server requests and turns each answer into a Snapshot. Each request goes
 * through call, which joins the saved address with the route and sends HTTP Basic credentials from
 * Prefs. It can also write a form body, and it passes a 2xx body to RibenApiCache.parse.
 */
package com.valtevia.jarvis

import android.content.Context
import android.util.Base64

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** 服务器接口（HTTP Basic 认证），每个调用都返回服务器最新的快照。 */
object RibenApi {
    /**
     * The three routes differ only in method, path, form and read timeout; refresh gets 90 s
     * because the server fetches the source before answering.
     */
    fun fetchState(c: Context): Snapshot = call(c, "GET", "state", null, 15_000)

    /** 服务器重新抓取源站再返回，约 20~40 秒。 */
    fun refresh(c: Context): Snapshot = call(c, "POST", "refresh", null, 90_000)

    /** action 为 "add" 或 "remove"。 */
    fun watch(c: Context, action: String, id: String): Snapshot =
        call(c, "POST", "watch", "action=${enc(action)}&id=${enc(id)}", 15_000)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** A non-2xx answer throws ApiException with the body's error text, else the HTTP status. */
    private fun call(c: Context, method: String, path: String, form: String?, readTimeout: Int): Snapshot {
        val conn = URL(Prefs.url(c) + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = readTimeout
            val auth = "${Prefs.user(c)}:${Prefs.pass(c)}".toByteArray()
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth, Base64.NO_WRAP))
            if (form != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray()) }
            }
            val code = conn.responseCode
            val ok = code in 200..299
            // An error reply may have no stream. The null chain then yields "", the JSON parse
            // below fails, and the message falls back to "HTTP 500".
            val body = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) {
                val err = runCatching { JSONObject(body).opt("error") as? String }.getOrNull()
                throw ApiException(code, err ?: "HTTP $code")
            }
            return RibenApiCache.parse(body)
        } finally {
            conn.disconnect()
        }
    }
}
