// Stand-in for the app's own server, which can't be had here: it watches the shop's category page
// (here the JSON data file it is given), keeps the watch list and records what changed. HTTPS on
// localhost with the key in the JVM's javax.net.ssl.keyStore, HTTP Basic auth, and the routes that
// RibenApi calls: GET state, POST refresh, POST watch (action, id). Every answer is the snapshot
// JSON that RibenApiCache.parse reads.
package com.valtevia.jarvis.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer

import org.json.JSONArray
import org.json.JSONObject

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLContext

class RibenServer(private val source: File, user: String, pass: String) {
    private val auth = "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray())
    private var products = listOf<JSONObject>()      // the last good read, in the file's order
    private val watchlist = mutableListOf<String>()
    private val history = mutableListOf<JSONObject>()  // newest first
    private var checkedAt: String? = null
    private var lastSuccess: String? = null
    private var failures = 0
    private var error: String? = null
    private lateinit var server: HttpsServer

    val port: Int get() = server.address.port

    init { refresh() }

    /** Reads the source again; a stock flip or a price change against the last good read goes into history. */
    @Synchronized fun refresh() {
        val now = System.currentTimeMillis()
        checkedAt = cn(now)
        val fresh = try {
            JSONArray(source.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        } catch (e: Exception) {
            failures++; error = "源站读取失败：${e.message}"; return
        }
        for (p in fresh) {
            val old = find(p.optString("id")) ?: continue
            fun entry() = JSONObject().put("ts", now).put("id", p.optString("id")).put("name", p.optString("name"))
            if (old.optBoolean("in_stock") != p.optBoolean("in_stock")) {
                history.add(0, entry().put("from", old.optBoolean("in_stock")).put("to", p.optBoolean("in_stock")))
            }
            if (price(old) != price(p)) history.add(0, entry().put("price", price(p) ?: JSONObject.NULL).put("kind", "price"))
        }
        products = fresh; lastSuccess = checkedAt; failures = 0; error = null
    }

    /** False for an action other than add or remove, or an empty id. */
    @Synchronized fun watch(action: String?, id: String?): Boolean {
        if (id.isNullOrEmpty()) return false
        when (action) {
            "add" -> if (id !in watchlist) watchlist += id
            "remove" -> watchlist -= id
            else -> return false
        }
        return true
    }

    @Synchronized fun snapshot(): String =
        JSONObject()
            .put("watchlist", JSONArray(watchlist))
            .put("watched_raw", JSONArray(watchlist.mapNotNull(::find)))
            .put("missing", JSONArray(watchlist.filter { find(it) == null }))
            .put("products", JSONArray(products))
            .put("catalog_size", products.size)
            .put("checked_at_cn", checkedAt ?: JSONObject.NULL)
            .put("last_success_cn", lastSuccess ?: JSONObject.NULL)
            .put("failures", failures)
            .put("ok", error == null)
            .put("error", error ?: JSONObject.NULL)
            .put("history", JSONArray(history))
            .toString()

    private fun find(id: String) = products.find { it.optString("id") == id }

    fun start(port: Int): RibenServer {
        server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val route = ex.requestMethod + " " + ex.requestURI.path
        val (code, body) = when {
            ex.requestHeaders.getFirst("Authorization") != auth -> 401 to error("用户名或密码错误")
            route == "GET /state" -> 200 to snapshot()
            route == "POST /refresh" -> { refresh(); 200 to snapshot() }
            route == "POST /watch" -> {
                val form = ex.requestBody.readBytes().decodeToString().split("&").associate {
                    val kv = it.split("=", limit = 2)
                    URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
                }
                if (watch(form["action"], form["id"])) 200 to snapshot()
                else 400 to error("action 须为 add 或 remove，id 不能为空")
            }
            else -> 404 to error("没有这个接口：$route")
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(text: String) = JSONObject().put("error", text).toString()

    private fun price(p: JSONObject): Int? = if (p.isNull("price")) null else p.optInt("price")

    private fun cn(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        .apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(ms))
}

/** Args: port, user, password and the data file (default stubs/products.json). */
fun main(args: Array<String>) {
    val server = RibenServer(File(args.getOrElse(3) { "stubs/products.json" }), args[1], args[2]).start(args[0].toInt())
    println("https://localhost:${server.port}/")
}
