package com.galdalio.clash

import android.graphics.Bitmap
import android.graphics.Canvas
import com.galdalio.clash.act.SplashActivity
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the launcher activity under Robolectric as the host, with the backend stand-in on
 * 127.0.0.1. Prints the screen that follows the splash with its visible texts and saves a picture of it.
 * Run with `mvn -B test -Dtest=StartApp`; the normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        val splash = show(SplashActivity::class.java)
        println("[start] ${splash.javaClass.simpleName}: ${visibleTexts(splash.window.decorView)}")
        // Polls until the splash has started its next screen.
        waitUntil(60) { started(splash) != null }
        val intent = started(splash)!!
        // The next screen's class comes from the intent the splash started, not from a fixed name.
        val screen = show(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent)
        val end = System.currentTimeMillis() + 3000
        // Keeps polling until 3 s have passed, so work started by the screen can settle before it
        // is printed and drawn.
        waitUntil(10) { System.currentTimeMillis() > end }
        val root = screen.window.decorView
        println("[start] ${screen.javaClass.simpleName}: ${visibleTexts(root)}")
        // Laid out at the bitmap's own 720x1280 before draw, since a view that has not been laid
        // out draws nothing.
        layout(root, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        // Creates target/ if it is missing, so the PNG can be written.
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screen saved to ${png.absolutePath}")
    }
}
