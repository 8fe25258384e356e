/*
 * Shows a product stock dashboard. When the view is created it draws the last cached Snapshot from
 * Prefs at once, then fetches a fresh one on a background thread and posts the result back through
 * the main-thread Handler. The fields snap, query and busy are shared state. load and toggleWatch
 * replace snap and save it to the cache, while the search box and the stock switch only change the
 * filter and call render, which rebuilds every row from snap. The toolbar actions, retry, settings
 * and returning to the tab all lead into load.
 */
package com.valtevia.jarvis

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar

import java.util.concurrent.Executors

class RibenFragment : Fragment() {

    /**
     * A single-thread executor runs load and watch requests one after another in the order they
     * were submitted, never in parallel.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Every field and view update that follows worker results is posted through this main-thread
     * handler, so snap and busy are only touched on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var search: EditText
    private lateinit var onlyStock: SwitchCompat
    private lateinit var statusLine: TextView
    private lateinit var emptyView: LinearLayout
    private lateinit var emptyText: TextView
    private lateinit var adapter: RibenAdapter

    /**
     * Holds the latest Snapshot on screen. It is null until the cache parses or the first load
     * succeeds, and render draws nothing while it is null.
     */
    private var snap: Snapshot? = null
    private var query: String = ""
    /**
     * Stops loads from overlapping. It is set in load and cleared in the posted result block, both
     * on the main thread.
     */
    private var busy = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, b: Bundle?): View =
        inflater.inflate(R.layout.fragment_riben, container, false)

    override fun onViewCreated(v: View, saved: Bundle?) {
        list = v.findViewById(R.id.ribenList)
        progress = v.findViewById(R.id.ribenProgress)
        search = v.findViewById(R.id.ribenSearch)
        onlyStock = v.findViewById(R.id.ribenOnlyStock)
        statusLine = v.findViewById(R.id.ribenStatus)
        emptyView = v.findViewById(R.id.ribenEmpty)
        emptyText = v.findViewById(R.id.ribenEmptyText)
        // The first callback toggles watching for a product row and the second opens the category
        // page in a browser.
        adapter = RibenAdapter({ p -> toggleWatch(p) }, { openCategory() })
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        val toolbar = v.findViewById<MaterialToolbar>(R.id.ribenToolbar)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Refresh calls RibenApi.refresh and keeps the list visible with a status hint,
                // while reload calls fetchState and shows the spinner.
                R.id.action_refresh -> { load(true); true }
                R.id.action_reload -> { load(false); true }
                R.id.action_settings -> { settings(); true }
                R.id.action_web -> { openWeb(); true }
                else -> false
            }
        }
        v.findViewById<Button>(R.id.ribenRetry).setOnClickListener { load(false) }
        v.findViewById<Button>(R.id.ribenEmptySettings).setOnClickListener { settings() }

        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The query is trimmed, so a search of only spaces matches every product. render
                // lowercases it later.
                query = s?.toString()?.trim().orEmpty()
                render()
            }
        })
        // render reads isChecked directly, so this listener only needs to trigger a redraw.
        onlyStock.setOnCheckedChangeListener { _, _ -> render() }

        // 先秒开渲染本机缓存（上次成功同步的状态），再后台去源站同步，互不阻塞。
        showCachedThenLoad()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown does not interrupt a task that is already running. A task that finishes late
        // can still post, which is why every posted block checks isAdded.
        io.shutdown()
        ui.removeCallbacksAndMessages(null)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads only when the tab becomes visible, no load is running and the fragment is still
        // attached.
        if (!hidden && !busy && isAdded) load(false)   // 切回 Tab 自动刷新
    }

    private fun settings() {
        (activity as? MainActivity)?.showSettingsDialog(Prefs.pass(requireContext()).isEmpty()) {
            load(false)
        }
    }

    /** 先用上次落盘的状态秒开，再连接服务器拿最新。 */
    private fun showCachedThenLoad() {
        val raw = Prefs.cacheJson(requireContext())
        if (raw != null) {
            // Parse errors are swallowed, so a corrupt cache just leaves snap null and the screen
            // waits for the load below.
            runCatching {
                snap = parseCached(raw)
                snap?.let { renderServerState(it); render() }
            }
        }
        // The network load runs whether or not the cache could be drawn.
        load(false)
    }

    /**
     * Marks the parsed snapshot as fromCache.
     */
    private fun parseCached(raw: String): Snapshot? = RibenApiCache.parse(raw).copy(fromCache = true)

    /** 拉 Snapshot，成功才覆盖面板与缓存。 */
    fun load(forceRefresh: Boolean) {
        // A request made while another load is running is dropped, so tapping refresh during a
        // reload does nothing.
        if (busy) return
        // Without a password no request is sent. The empty view asks for one, and saving it in
        // settings calls load again.
        if (Prefs.pass(requireContext()).isEmpty()) {
            showEmpty("还没有配置服务器密码"); settings(); return
        }
        busy = true
        setLoading(true, forceRefresh)
        // The worker uses the application context because requireContext throws once the fragment
        // is detached.
        val ctx = requireContext().applicationContext
        io.execute {
            var result: Snapshot? = null
            var err: String? = null
            try {
                result = if (forceRefresh) RibenApi.refresh(ctx) else RibenApi.fetchState(ctx)
            } catch (e: ApiException) {
                err = e.message
            } catch (e: Exception) {
                err = e.message ?: "未知错误"
            }
            val data = result; val failMsg = err
            ui.post {
                // busy is cleared before the isAdded check, so a detached fragment is never left
                // locked.
                busy = false
                if (!isAdded) return@post
                setLoading(false, forceRefresh)
                if (data != null) {
                    snap = data
                    // Only a successful result overwrites the saved cache.
                    Prefs.saveCache(requireContext(), RibenApiCache.rawOf(data))   // 持久化，下次秒开
                    hideEmpty()
                    renderServerState(data)
                } else {
                    // 拉取失败就停在已显示的旧缓存上，只在状态栏提示，不破坏列表
                    statusLine.text = "刷新失败：$failMsg"
                }
                // render also runs after a failure, so the old snap and the current filter stay on
                // screen.
                render()
            }
        }
    }

    /** 同步状态行只来自源站分析状态：时间 + 连续抓取失败提示。 */
    private fun renderServerState(s: Snapshot) {
        val parts = mutableListOf<String>()
        s.checkedAtCn?.let { parts.add("同步 $it") }
        if (s.failures > 0) parts.add("源站连续失败 ${s.failures} 次")
        // With checkedAtCn set to T and failures set to 2, the line reads "同步 T · 源站连续失败 2 次".
        // With neither present it shows "—".
        statusLine.text = parts.ifEmpty { listOf("—") }.joinToString(" · ")
    }

    /** 首次加载显示进度圈；手动刷新只在状态行提示，让已显示的状态继续停留。 */
    private fun setLoading(on: Boolean, forceRefresh: Boolean) {
        // The spinner appears only for a plain load. A forced refresh instead writes the longer
        // wait hint into the status line.
        progress.visibility = if (on && !forceRefresh) View.VISIBLE else View.GONE
        if (on && forceRefresh) statusLine.text = "正在访问源站，约 20~40 秒…"
    }

    private fun toggleWatch(p: Product) {
        // Without a snapshot the watch list is unknown, so this triggers a load instead of a
        // toggle.
        val current = snap ?: run { load(false); return }
        val watched = current.watchIds.contains(p.id)
        val action = if (watched) "remove" else "add"
        // This toast appears before the request finishes. If the call fails, a second toast
        // reports the error.
        Toast.makeText(context, if (watched) "已取消关注 #${p.id}" else "已关注 #${p.id}", Toast.LENGTH_SHORT).show()
        val ctx = requireContext().applicationContext
        io.execute {
            try {
                // The server replies with a full updated Snapshot, which replaces both snap and
                // the cache.
                val newer = RibenApi.watch(ctx, action, p.id)
                ui.post {
                    if (!isAdded) return@post
                    snap = newer
                    Prefs.saveCache(requireContext(), RibenApiCache.rawOf(newer))
                    render()
                }
            } catch (e: Exception) {
                ui.post {
                    if (isAdded) Toast.makeText(context, "操作失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun openWeb() {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.url(requireContext()))))
        }.onFailure { Toast.makeText(context, "没有可打开的浏览器", Toast.LENGTH_SHORT).show() }
    }

    /** 在浏览器中打开源站商品分类页。 */
    private fun openCategory() {
        val categoryUrl = "https://ribenyan.com/index.php?m=goods&a=list&goods_type=3&ftype=4"
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(categoryUrl)))
        }.onFailure { Toast.makeText(context, "没有可打开的浏览器", Toast.LENGTH_SHORT).show() }
    }

    private fun render() {
        // Nothing is drawn until a snapshot exists.
        val s = snap ?: return
        val rows = mutableListOf<Row>()

        // 服务器抓取异常说明（最醒目），按 serverError 是否存在判断。
        if (s.serverError != null) {
            // serverError takes priority over the failure warning. The last argument is 2 here, 1
            // for the warning and 0 for plain notes.
            rows.add(Row.Notice("服务器抓取异常：${s.serverError}", 2))
        } else if (s.failures >= 3) {
            // 源站连续失败：提示警戒但继续展示上次成功快照。
            val last = s.lastSuccessCn ?: "未知"
            rows.add(Row.Notice("源站连续失败 ${s.failures} 次，数据可能不是最新（上次成功 $last）", 1))
        }

        // 概览
        rows.add(Row.Summary(s))

        // 我的监控
        rows.add(Row.Section("我的监控", "${s.inStockCount} / ${s.watched.size} 有货"))
        // missingIds are watched IDs that have no product entry. They are drawn as Watch rows with
        // a null product.
        if (s.watched.isEmpty() && s.missingIds.isEmpty()) {
            rows.add(Row.Notice("还没有关注任何货号。在下面「全部商品」里点 + 关注。", 0))
        } else {
            if (s.inStockCount == 0) rows.add(Row.Notice("当前关注的货号都没有货", 0))
            for (p in s.watched) rows.add(Row.Watch(p, p.id))
            for (id in s.missingIds) rows.add(Row.Watch(null, id))
        }

        // 历史变更
        rows.add(Row.Section("状态变更记录", "上架 / 下架 / 调价，最近 ${minOf(s.history.size, 40)} 条"))
        if (s.history.isEmpty()) rows.add(Row.Notice("暂无变更记录", 0))
        else for (h in s.history.take(40)) rows.add(Row.Hist(h))

        // 全部商品
        val q = query.lowercase()
        // The stock switch filters first, then the query. For example, the query "AB" becomes "ab"
        // and matches the name "Cabbage".
        val filtered = s.products.filter { p ->
            if (onlyStock.isChecked && !p.inStock) return@filter false
            if (q.isEmpty()) return@filter true
            p.name.lowercase().contains(q) || p.jp.lowercase().contains(q) || p.id.contains(q)
        }
        // The totals come from the snapshot's catalog fields, not from the size of the products
        // list.
        rows.add(Row.Section("全部商品", "命中 ${filtered.size} / 共 ${s.catalogSize} 款（有货 ${s.catalogInStock}）"))
        if (filtered.isEmpty()) rows.add(Row.Notice("没有匹配的商品", 0))
        else for (p in filtered) rows.add(Row.Catalog(p, s.watchIds.contains(p.id)))

        // The adapter gets the complete row list on every render.
        adapter.submit(rows)
    }

    /**
     * Hides the list until hideEmpty runs after a successful load.
     */
    private fun showEmpty(msg: String) { emptyView.visibility = View.VISIBLE; emptyText.text = msg; list.visibility = View.GONE }
    private fun hideEmpty() { emptyView.visibility = View.GONE; list.visibility = View.VISIBLE }
}
