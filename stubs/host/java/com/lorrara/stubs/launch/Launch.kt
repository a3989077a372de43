/*
 * The app's start under Robolectric, its host (README: "Start the app"): runs the server stand-in,
 * points the app at it, lets the host create App and Home, prints the texts of the first screen and
 * saves its picture as target/launch.png. Only the host's part is done here.
 */
package com.lorrara.stubs.launch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrara.stubs.server.FakeServer
import com.lorrara.writercontroller.Home
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val server = FakeServer.start()
        try {
            val home = Robolectric.buildActivity(Home::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val root = home.window.decorView
            println("== ${home.title} (server ${server.baseUrl()}) ==")
            texts(root).forEach { println(it) }
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/launch.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: ${file.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf("${view.javaClass.simpleName}: ${view.text}${view.hint?.let { " [$it]" } ?: ""}")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
