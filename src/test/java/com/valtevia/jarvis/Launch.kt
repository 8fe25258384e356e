package com.valtevia.jarvis

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.io.File

/**
 * The app's start here: Robolectric hosts MainActivity, the manifest's launcher activity, and what
 * its screen shows (the activity's window, then any dialog on it) is saved as PNG files under
 * target/. Not a test (its name escapes surefire's patterns): the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val windows = listOfNotNull(activity.window, ShadowDialog.getLatestDialog()?.window)
        windows.forEachIndexed { i, w ->
            val v = w.decorView
            val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bitmap))
            val file = File("target/screen-$i.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(file.absolutePath)
        }
    }
}
