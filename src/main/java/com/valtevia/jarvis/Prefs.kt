/*
 * Every key lives in the one private file named by SP. url and user fall back to their defaults
 * when the key is missing or blank, while pass does not.
 */
package com.valtevia.jarvis

import android.content.Context
import android.net.Uri

/** SharedPreferences 封装：连接设置（base+user+pass）+ 上次快照缓存 */
object Prefs {
    const val SITE = "https://portal.example"
    const val DEFAULT_URL = "https://api.example/"
    const val DEFAULT_USER = "boss"
    const val SP = "jarvis"
    const val K_URL = "riben_base_url"
    const val K_USER = "riben_user"
    const val K_PASS = "riben_pass"
    const val K_CACHE = "riben_cache_json"
    const val K_CACHE_AT = "riben_cache_at"

    private fun sp(c: Context) = c.getSharedPreferences(SP, Context.MODE_PRIVATE)

    /**
     * The value is trimmed, so a stored value of only spaces also falls back to DEFAULT_URL.
     */
    fun url(c: Context): String = sp(c).getString(K_URL, DEFAULT_URL)?.trim().orEmpty().ifEmpty { DEFAULT_URL }
    fun user(c: Context): String = sp(c).getString(K_USER, DEFAULT_USER)?.trim().orEmpty().ifEmpty { DEFAULT_USER }
    /**
     * Empty when nothing was saved; MainActivity treats that as the signal to force the settings
     * dialog.
     */
    fun pass(c: Context): String = sp(c).getString(K_PASS, "").orEmpty()
    fun host(c: Context): String = try { Uri.parse(url(c)).host.orEmpty() } catch (e: Exception) { "" }

    fun save(c: Context, url: String, user: String, pass: String) {
        sp(c).edit().putString(K_URL, url).putString(K_USER, user).putString(K_PASS, pass).apply()
    }

    fun cacheJson(c: Context): String? = sp(c).getString(K_CACHE, null)
    /**
     * 0L means no cache has been saved yet.
     */
    fun cacheAt(c: Context): Long = sp(c).getLong(K_CACHE_AT, 0L)
    fun saveCache(c: Context, json: String) {
        sp(c).edit().putString(K_CACHE, json).putLong(K_CACHE_AT, System.currentTimeMillis()).apply()
    }
}
