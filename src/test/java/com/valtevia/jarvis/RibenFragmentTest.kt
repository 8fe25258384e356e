/*
 * End-to-end checks of the 日元 tab. Each test runs RibenServer over HTTPS on a free port, reading a
 * copy of stubs/products.json in a temporary folder, so a test may rewrite its data without
 * touching the shared file. Tests change server state directly through server.watch and
 * server.refresh, then make the app load and read the outcome from the list rows as its adapter
 * binds them. Loads finish on a worker thread, so each step that loads is followed by awaitLoad or
 * waitUntil.
 */
package com.valtevia.jarvis

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.valtevia.jarvis.stub.RibenServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

/** The 日元 tab against the server stand-in, started on a free port from a copy of its data file. */
@RunWith(RobolectricTestRunner::class)
class RibenFragmentTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var data: File
    private lateinit var server: RibenServer
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun startServer() {
        // newFile already creates an empty file, hence overwrite; the server's constructor reads
        // this copy at once.
        data = tmp.newFile("products.json").also { File("stubs/products.json").copyTo(it, overwrite = true) }
        // Port 0 lets the system pick a free port, which is read back through server.port.
        server = RibenServer(data, "boss", "secret").start(0)
    }

    @After fun stopServer() = server.stop()

    /** Opens the 日元 tab and connects through the forced settings dialog. */
    private fun connect(): MainActivity {
        val a = launch().get()
        a.tab(R.id.tab_riben)
        // Saving the forced dialog starts the first load, so connect returns with the server's
        // state on screen.
        dialog().save("https://localhost:${server.port}/", "boss", "secret")
        a.awaitLoad()
        return a
    }

    private fun MainActivity.click(row: String, button: Int) {
        // Takes the first row in list order whose text holds the key. Once an id is watched, its
        // row in 我的监控 is hit before its catalog row.
        rows().first { text(it).contains(row) }.findViewById<Button>(button).performClick()
    }

    @Test
    fun loadShowsTheServersStateAndCachesIt() {
        // 9999 is not in the data, so the snapshot lists it under missing. The broken file then
        // makes the refresh fail while the last good products stay, with failures at 1 and an
        // error set.
        server.watch("add", "1021"); server.watch("add", "9999")
        data.writeText("not json")
        server.refresh()
        val a = connect()
        val t = a.texts()
        assertTrue(t[0].startsWith("服务器抓取异常：源站读取失败"))
        assertTrue(t[1].startsWith("1 1 0 3/5 上次成功 ") && t[1].endsWith(" · 连续失败 1 次"))
        val watched = a.section("我的监控")
        assertEquals("我的监控 1 / 1 有货", watched[0])
        assertTrue(watched[1].contains("#1021") && watched[1].contains("移除"))
        assertTrue(watched[2].startsWith("未收录 #9999"))
        // No change is recorded because only one read of the data has succeeded.
        assertEquals(listOf("状态变更记录 上架 / 下架 / 调价，最近 0 条", "暂无变更记录"), a.section("状态变更记录"))
        assertEquals("全部商品 命中 5 / 共 5 款（有货 3）", a.section("全部商品")[0])
        assertTrue(a.status().startsWith("同步 "))
        // The loaded snapshot is cached in Prefs with the watch list in the order it was added.
        assertEquals(listOf("1021", "9999"), RibenApiCache.parse(Prefs.cacheJson(ctx)!!).watchIds)
    }

    @Test
    fun coldStartShowsTheCacheWhenTheServerIsDown() {
        // The cache is the live snapshot edited to three failures. The saved address points at a
        // closed port, so only the cache can fill the list.
        val cached = RibenApiCache.parse(server.snapshot()).copy(failures = 3, lastSuccessCn = "12-01 08:00")
        Prefs.save(ctx, "https://localhost:${closedPort()}/", "boss", "secret")
        Prefs.saveCache(ctx, RibenApiCache.rawOf(cached))
        val a = launch().get()
        a.tab(R.id.tab_riben)
        a.awaitLoad()
        val t = a.texts()
        assertEquals("源站连续失败 3 次，数据可能不是最新（上次成功 12-01 08:00）", t[0])
        assertTrue(t[1].endsWith("上次成功 12-01 08:00 · 连续失败 3 次 · 离线缓存"))
        assertEquals("全部商品 命中 5 / 共 5 款（有货 3）", a.section("全部商品")[0])
        assertTrue(a.status().startsWith("刷新失败："))
    }

    @Test
    fun forcedRefreshRecordsStockAndPriceChanges() {
        val a = connect()
        data.writeText(data.readText().replace("\"price\": 350, \"in_stock\": false", "\"price\": 380, \"in_stock\": true"))
        a.menu(R.id.action_refresh)
        // The status is set before the worker returns, so it can be read without waiting.
        assertEquals("正在访问源站，约 20~40 秒…", a.status())
        a.awaitLoad()
        assertEquals(listOf("调价：玄米茶  380 日元", "玄米茶  缺货 → 有货"),
            a.section("状态变更记录").drop(1).map { it.substringAfter(" ").substringAfter(" ") })
    }

    @Test
    fun reloadRetryAndShowingTheTabAgainLoadTheStateAgain() {
        val a = connect()
        fun watchedAfter(id: String, action: () -> Unit): String {
            server.watch("add", id); action(); a.awaitLoad()
            return a.section("我的监控")[0]
        }
        // Each call adds one watched id, so the second count rising by one shows that a new load
        // ran for reload, retry and reselecting the tab.
        assertEquals("我的监控 1 / 1 有货", watchedAfter("1021") { a.menu(R.id.action_reload) })
        assertEquals("我的监控 1 / 2 有货", watchedAfter("1022") { a.findViewById<Button>(R.id.ribenRetry).performClick() })
        a.tab(R.id.tab_home)
        assertEquals("我的监控 2 / 3 有货", watchedAfter("1023") { a.tab(R.id.tab_riben) })
        // Detached while a load runs and attached again, the tab loads again.
        val fm = a.supportFragmentManager; val f = fm.findFragmentByTag("riben")!!
        assertEquals("我的监控 2 / 4 有货", watchedAfter("1024") {
            synchronized(server) {   // the stand-in answers once the fragment is detached
                // Holding the server's lock blocks its synchronized snapshot, so the request stays
                // unanswered until the fragment is detached.
                a.menu(R.id.action_reload); fm.beginTransaction().detach(f).commitNow(); idle()
            }
            // Then spin until the worker's result is posted, run it while detached, and reattach;
            // the count only rises if attaching starts another load.
            while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10)   // till the load's result is posted
            idle(); fm.beginTransaction().attach(f).commitNow()
        })
    }

    @Test
    fun searchAndInStockSwitchFilterTheCatalog() {
        val a = connect()
        val search = a.findViewById<EditText>(R.id.ribenSearch)
        fun catalog() = a.section("全部商品")
        search.setText("抹茶"); idle()
        assertEquals(2, catalog().size)
        search.setText("ゆず"); idle()
        assertTrue(catalog()[1].contains("#1023"))
        // Surrounding spaces are ignored, and an id matches as well as a name does.
        search.setText(" 1024 "); idle()
        assertTrue(catalog()[1].contains("#1024"))
        search.setText(""); a.findViewById<SwitchCompat>(R.id.ribenOnlyStock).isChecked = true; idle()
        assertEquals("全部商品 命中 3 / 共 5 款（有货 3）", catalog()[0])
        search.setText("梅干"); idle()
        assertEquals(listOf("全部商品 命中 0 / 共 5 款（有货 3）", "没有匹配的商品"), catalog())
    }

    @Test
    fun watchAndUnwatchFromTheRows() {
        val a = connect()
        a.click("#1022", R.id.btnAction)
        assertEquals("已关注 #1022", ShadowToast.getTextOfLatestToast())
        waitUntil { a.section("我的监控").any { it.contains("#1022") } }
        assertTrue(a.section("全部商品").any { it.contains("#1022") && it.endsWith("已关注 类目页") })
        // With #1022 watched, this click hits its 移除 button in 我的监控.
        a.click("#1022", R.id.btnAction)
        assertEquals("已取消关注 #1022", ShadowToast.getTextOfLatestToast())
        waitUntil { a.section("我的监控").none { it.contains("#1022") } }

        // With the server stopped, the action fails and the error comes back as a toast.
        server.stop()
        a.click("#1021", R.id.btnAction)
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("操作失败：") }
    }

    @Test
    fun failuresKeepTheListOrAskForThePassword() {
        val a = launch().get()
        a.tab(R.id.tab_riben)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ribenEmpty).visibility)
        assertEquals("还没有配置服务器密码", a.findViewById<TextView>(R.id.ribenEmptyText).text)
        assertTrue(dialog().isShowing)
        dialog().save("https://localhost:${server.port}/", "boss", "secret")
        a.awaitLoad()
        val rows = a.texts()

        a.menu(R.id.action_settings); idle()
        // A wrong password gets a 401 whose error text becomes the status message.
        dialog().save("https://localhost:${server.port}/", "boss", "wrong")
        a.awaitLoad()
        assertEquals("刷新失败：用户名或密码错误", a.status())
        server.stop()
        a.menu(R.id.action_refresh); a.awaitLoad()
        assertTrue(a.status().startsWith("刷新失败："))
        // Neither failure clears the rows loaded earlier.
        assertEquals(rows, a.texts())
    }

    @Test
    fun webAndCategoryOpenTheBrowser() {
        val a = connect()
        val app = shadowOf(ctx)
        a.menu(R.id.action_web)
        val web = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://localhost:${server.port}/", web.dataString)
        a.click("#1021", R.id.btnOpen)
        val category = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, category.action)
        assertEquals("goods", category.data!!.getQueryParameter("m"))
    }
}
