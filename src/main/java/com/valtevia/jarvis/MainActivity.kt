/*
 * Hosts three tabs behind a bottom navigation bar and swaps fragments in one container with
 * hide/show, so a tab that was added once keeps its fragment. The selected tab is saved by name
 * and reselected after recreation, which runs the selection listener again. When no password is
 * stored, a dialog that cannot be cancelled opens at start. Saving that dialog validates the
 * input, writes Prefs and reloads the riben fragment.
 */
package com.valtevia.jarvis

import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    private lateinit var nav: BottomNavigationView
    private var current: Fragment? = null
    /**
     * Stops a second settings dialog from stacking; cleared on a successful save and in the
     * dismiss listener.
     */
    private var dialogShowing = false

    private var ribenFragment: RibenFragment? = null   // 日元 Tab 用于刷新

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        nav = findViewById(R.id.nav)
        nav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.tab_home -> { switchTo(HomeFragment(), "home"); true }
                R.id.tab_riben -> {
                    // Keep a single RibenFragment so the settings dialog can call load on it; after
                    // recreation that is the one the fragment manager restored.
                    val f = ribenFragment ?: (supportFragmentManager.findFragmentByTag("riben") as? RibenFragment
                        ?: RibenFragment()).also { ribenFragment = it }
                    switchTo(f, "riben"); true
                }
                R.id.tab_mine -> { switchTo(MineFragment(), "mine"); true }
                else -> false
            }
        }

        // Setting selectedItemId fires the listener, and that is what calls switchTo and adds the
        // first fragment.
        if (savedInstanceState == null) {
            nav.selectedItemId = R.id.tab_home
        } else {
            // A missing or unknown tab name falls back to home.
            when (savedInstanceState.getString("tab") ?: "home") {
                "riben" -> nav.selectedItemId = R.id.tab_riben
                "mine" -> nav.selectedItemId = R.id.tab_mine
                else -> nav.selectedItemId = R.id.tab_home
            }
        }

        if (Prefs.pass(this).isEmpty()) {
            showSettingsDialog(force = true) { ribenFragment?.load(false) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        when (nav.selectedItemId) {
            R.id.tab_riben -> outState.putString("tab", "riben")
            R.id.tab_mine -> outState.putString("tab", "mine")
            else -> outState.putString("tab", "home")
        }
    }

    // 按 tag 复用已添加的 Fragment，用 hide/show 切换
    private fun switchTo(f: Fragment, tag: String) {
        val fm = supportFragmentManager
        val target = fm.findFragmentByTag(tag)
        // Reselecting the tab already shown does nothing. When a fragment with this tag already
        // exists, the new instance f is ignored and the existing one is shown instead.
        if (target != null && target === current) return
        fm.beginTransaction().also { t ->
            current?.let { t.hide(it) }
            if (target == null) t.add(R.id.container, f, tag) else t.show(target)
        }.commitAllowingStateLoss()
        current = target ?: f
    }

    /**
     * 设置弹窗。force=true 时不可取消（首启强制弹出），force=false 可取消。
     * 「保存并连接」默认不会自动关，校验通过才关；取消不保存。
     */
    fun showSettingsDialog(force: Boolean, onSaved: () -> Unit) {
        if (dialogShowing) return
        dialogShowing = true
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)
        val etUrl = view.findViewById<EditText>(R.id.etUrl)
        val etUser = view.findViewById<EditText>(R.id.etUser)
        val etPass = view.findViewById<EditText>(R.id.etPass)
        etUrl.setText(Prefs.url(this))
        etUser.setText(Prefs.user(this))
        etPass.setText(Prefs.pass(this))

        val dlg = AlertDialog.Builder(this)
            .setTitle(if (force) "连接设置" else "修改连接设置")
            .setView(view)
            .setCancelable(!force)
            .setPositiveButton("保存并连接", null) // 下面 override，校验通过才关
            .setNegativeButton(if (force) "稍后" else "取消") { _, _ -> }
            .create()

        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                var u = etUrl.text.toString().trim()
                if (!u.endsWith("/")) u += "/"
                val us = etUser.text.toString().trim()
                val pw = etPass.text.toString()
                when {
                    !u.startsWith("https://") ->
                        Toast.makeText(this, "地址必须以 https:// 开头", Toast.LENGTH_SHORT).show()
                    Uri.parse(u).host.isNullOrEmpty() || us.isEmpty() || pw.isEmpty() ->
                        Toast.makeText(this, "地址 / 用户名 / 密码不能为空", Toast.LENGTH_SHORT).show()
                    else -> {
                        Prefs.save(this, u, us, pw)
                        dialogShowing = false
                        dlg.dismiss()
                        // ribenFragment stays null until the riben tab has been opened, so this
                        // reload is skipped before then.
                        ribenFragment?.load(false)
                        onSaved()
                    }
                }
            }
        }
        // Saving, the negative button and cancelling all end here, so the flag is always reset.
        dlg.setOnDismissListener { dialogShowing = false }
        dlg.show()
    }
}
