package com.valtevia.jarvis

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the tests do on the screen, as a user does it. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until cond holds: the app's worker thread posts its results there. */
fun waitUntil(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

fun MainActivity.tab(id: Int) {
    findViewById<BottomNavigationView>(R.id.nav).selectedItemId = id
    idle()
}

/** Chooses an item of the 日元 tab's toolbar menu. */
fun MainActivity.menu(id: Int) {
    findViewById<MaterialToolbar>(R.id.ribenToolbar).menu.performIdentifierAction(id, 0)
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.field(id: Int): EditText = findViewById(id)!!

/** Types into the settings dialog and presses 保存并连接. */
fun AlertDialog.save(url: String, user: String, pass: String) {
    field(R.id.etUrl).setText(url)
    field(R.id.etUser).setText(user)
    field(R.id.etPass).setText(pass)
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

fun MainActivity.status() = findViewById<TextView>(R.id.ribenStatus).text.toString()

/** Waits for the load that was just started: its spinner or its status line goes. */
fun MainActivity.awaitLoad() = waitUntil {
    findViewById<View>(R.id.ribenProgress).visibility == View.GONE && !status().startsWith("正在访问")
}

/** Each row of the 日元 list, bound by the list's own adapter. */
fun MainActivity.rows(): List<View> {
    val list = findViewById<RecyclerView>(R.id.ribenList)
    val adapter = list.adapter!!
    return (0 until adapter.itemCount).map { i ->
        adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
    }
}

/** The visible texts of a row, joined by spaces. */
fun text(v: View): String = when {
    v.visibility != View.VISIBLE -> ""
    v is ViewGroup -> (0 until v.childCount).map { text(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
    v is TextView -> v.text.toString()
    else -> ""
}

fun MainActivity.texts() = rows().map(::text)

/** The rows from the section with this title up to the next section. */
fun MainActivity.section(title: String): List<String> {
    val t = texts()
    val from = t.indexOfFirst { it.startsWith(title) }
    val next = listOf("我的监控", "状态变更记录", "全部商品").map { s -> t.indexOfFirst { it.startsWith(s) } }
    return t.subList(from, next.filter { it > from }.minOrNull() ?: t.size)
}
