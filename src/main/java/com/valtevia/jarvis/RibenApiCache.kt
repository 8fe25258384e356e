/*
 * Converts Snapshot values to and from JSON text using org.json. rawOf writes the keys that parse
 * reads, so a snapshot written and then read keeps its fields, and parse sets hasData to true.
 * Nullable fields are written as JSON null and read back through isNull checks, so null values
 * survive the round trip. When a key is missing, parse uses an empty list, zero or false instead
 * of throwing.
 */
package com.valtevia.jarvis

import org.json.JSONArray
import org.json.JSONObject

/** 快照与 JSON 字符串互转：写入缓存，读回缓存与服务器的回复。 */
object RibenApiCache {

    fun rawOf(s: Snapshot): String {
        val root = JSONObject().apply {
            put("watchlist", JSONArray(s.watchIds))
            put("catalog_size", s.catalogSize)
            // Absent values are written as JSONObject.NULL, which parse reads back as null.
            put("checked_at_cn", s.checkedAtCn ?: JSONObject.NULL)
            put("last_success_cn", s.lastSuccessCn ?: JSONObject.NULL)
            put("failures", s.failures)
            put("ok", s.ok)
            put("error", s.serverError ?: JSONObject.NULL)
            // Watched products use the same per-product shape as the products array, so parse
            // reads both with parr.
            put("watched_raw", JSONArray().apply { s.watched.forEach { put(p(it)) } })
            put("missing", JSONArray(s.missingIds))
            put("products", JSONArray().apply { s.products.forEach { put(p(it)) } })
            put("history", JSONArray().apply {
                s.history.forEach { h ->
                    put(JSONObject().apply {
                        put("ts", h.ts); put("id", h.id); put("name", h.name)
                        put("price", h.price ?: JSONObject.NULL)
                        put("from", h.from ?: JSONObject.NULL)
                        put("to", h.to ?: JSONObject.NULL)
                        // The kind key is written only for price changes; parse treats a missing
                        // kind as not a price change.
                        if (h.isPriceChange) put("kind", "price")
                    })
                }
            })
        }
        return root.toString()
    }

    /**
     * Writes the keys that parr reads, in the order of Product's constructor arguments.
     */
    private fun p(x: Product) = JSONObject().apply {
        put("id", x.id); put("name", x.name); put("jp", x.jp)
        put("price", x.price ?: JSONObject.NULL)
        put("in_stock", x.inStock)
        put("limit", x.limit ?: JSONObject.NULL)
        put("sold_out_note", x.soldOutNote ?: JSONObject.NULL)
        put("with_paper", x.withPaper); put("no_carton_free", x.noCartonFree)
    }

    fun parse(raw: String): Snapshot {
        // Text that is not a JSON object throws JSONException here, before any field is read.
        val o = JSONObject(raw)
        fun arr(name: String): List<String> {
            // A missing array yields an empty list; optString turns non-string entries into their
            // text form.
            val a = o.optJSONArray(name) ?: return emptyList()
            return (0 until a.length()).map { a.optString(it) }
        }
        fun parr(name: String): List<Product> {
            val a = o.optJSONArray(name) ?: return emptyList()
            // Entries that are not objects are dropped, so the result can be shorter than the JSON
            // array.
            return (0 until a.length()).mapNotNull { i ->
                val x = a.optJSONObject(i) ?: return@mapNotNull null
                // Price and limit come back null when their key is absent or JSON null; a
                // non-numeric value reads as 0.
                Product(
                    x.optString("id"), x.optString("name"), x.optString("jp"),
                    if (x.isNull("price")) null else x.optInt("price"),
                    x.optBoolean("in_stock", false),
                    if (x.isNull("limit")) null else x.optInt("limit"),
                    if (x.isNull("sold_out_note")) null else x.optString("sold_out_note"),
                    x.optBoolean("with_paper", false),
                    x.optBoolean("no_carton_free", false)
                )
            }
        }
        // A change counts as a price change only when kind is exactly "price".
        fun change(x: JSONObject) = Change(
            x.optLong("ts"), x.optString("id"), x.optString("name"),
            if (x.isNull("price")) null else x.optInt("price"),
            if (x.isNull("from")) null else x.optBoolean("from"),
            if (x.isNull("to")) null else x.optBoolean("to"),
            x.optString("kind") == "price"
        )
        val hist = o.optJSONArray("history")?.let { a ->
            (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let { change(it) } }
        } ?: emptyList()
        // hasData is always true here; failures show up as exceptions, not as a flag.
        return Snapshot(
            watchIds = arr("watchlist"),
            watched = parr("watched_raw"),
            missingIds = arr("missing"),
            products = parr("products"),
            catalogSize = o.optInt("catalog_size", 0),
            checkedAtCn = if (o.isNull("checked_at_cn")) null else o.optString("checked_at_cn"),
            lastSuccessCn = if (o.isNull("last_success_cn")) null else o.optString("last_success_cn"),
            failures = o.optInt("failures", 0),
            ok = o.optBoolean("ok", false),
            serverError = if (o.isNull("error")) null else o.optString("error"),
            history = hist, hasData = true
        )
    }
}
