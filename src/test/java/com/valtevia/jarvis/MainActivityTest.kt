/*
 * Robolectric checks of MainActivity's shell: the bottom tabs and how they are restored after
 * recreate, the settings dialog forced on first run with its input rules, cancelling that dialog
 * when settings exist, and the two placeholder tabs. A load against a port with nothing listening
 * fails quickly, so a test can reach a finished load without a server.
 */
package com.valtevia.jarvis

import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * single throws unless exactly one added fragment is visible, so each call also checks that
     * switching tabs hides the others.
     */
    private fun MainActivity.shown(): Fragment =
        supportFragmentManager.fragments.single { it.isAdded && !it.isHidden }

    @Test
    fun startsOnHomeSwitchesTabsAndKeepsTheTabOnRecreate() {
        val controller = launch()
        val a = controller.get()
        assertTrue(a.shown() is HomeFragment)
        val home = a.shown()
        a.tab(R.id.tab_riben)
        assertTrue(a.shown() is RibenFragment)
        a.tab(R.id.tab_mine)
        assertTrue(a.shown() is MineFragment)
        a.tab(R.id.tab_home)
        // Back on home, the same instance is shown, so tabs are kept and hidden rather than
        // rebuilt.
        assertSame(home, a.shown())
        a.tab(R.id.tab_riben)

        controller.recreate(); idle()
        val b = controller.get()
        assertEquals(R.id.tab_riben, b.findViewById<BottomNavigationView>(R.id.nav).selectedItemId)
        assertTrue(b.shown() is RibenFragment)
        // Saving the settings loads the restored 日元 tab, which fails against a closed port.
        dialog().save("https://localhost:${closedPort()}/", "boss", "pw")
        b.awaitLoad()
        assertTrue(b.status().startsWith("刷新失败："))
    }

    @Test
    fun firstRunForcesTheSettingsDialogUntilTheInputIsValid() {
        launch()
        val d = dialog()
        assertTrue(d.isShowing)
        assertEquals("连接设置", d.title())
        // Back does not close the first-run dialog.
        d.onBackPressed(); idle()
        assertTrue(d.isShowing)

        d.save("http://localhost/", "boss", "pw")
        assertEquals("地址必须以 https:// 开头", ShadowToast.getTextOfLatestToast())
        // Each triple leaves one part empty: the host, the user or the password. Resetting the
        // toasts stops an earlier message from passing the check.
        for ((url, user, pass) in listOf(Triple("https:///", "boss", "pw"), Triple("https://h/", "", "pw"), Triple("https://h/", "boss", ""))) {
            ShadowToast.reset()
            d.save(url, user, pass)
            assertEquals("地址 / 用户名 / 密码不能为空", ShadowToast.getTextOfLatestToast())
            assertTrue(d.isShowing)
        }

        // Saving trims the address and adds the trailing slash, trims the user name, but keeps the
        // password as typed, spaces included.
        d.save("  https://host.test  ", " me ", " pw ")
        assertFalse(d.isShowing)
        assertEquals("https://host.test/", Prefs.url(ctx))
        assertEquals("me", Prefs.user(ctx))
        assertEquals(" pw ", Prefs.pass(ctx))
    }

    @Test
    fun savedSettingsOpenFilledAndCancelSavesNothing() {
        Prefs.save(ctx, "https://localhost:${closedPort()}/", "boss", "pw")
        val a = launch().get()
        assertEquals(null, ShadowDialog.getLatestDialog())
        a.tab(R.id.tab_riben)
        // Waiting for the failed load first keeps its result from landing while the dialog is
        // open.
        a.awaitLoad()
        a.menu(R.id.action_settings); idle()
        val d = dialog()
        assertEquals("修改连接设置", d.title())
        assertEquals("boss", d.field(R.id.etUser).text.toString())
        assertEquals("pw", d.field(R.id.etPass).text.toString())
        d.field(R.id.etPass).setText("other")
        // Cancel closes the dialog without writing the edited password.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        assertFalse(d.isShowing)
        assertEquals("pw", Prefs.pass(ctx))
    }

    @Test
    fun homeAndMineShowTheirPlaceholders() {
        val a = launch().get()
        assertEquals("首页", (a.shown().view as TextView).text)
        a.tab(R.id.tab_mine)
        assertEquals("我的", (a.shown().view as TextView).text)
    }
}

/**
 * Reads the title from the AppCompat alert layout's title view; the !! fails the test if the
 * dialog has none.
 */
fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

/** A port with nothing listening on it. */
fun closedPort(): Int = ServerSocket(0).use { it.localPort }
