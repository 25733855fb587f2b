/*
 * Renders the first screen to a PNG so it can be looked at without a device. setup() creates the
 * activity and lays it out, the server address is filled in, and the decor view is drawn into a
 * bitmap of the view's own size.
 */
package com.fennonix.botkey

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start, as the README gives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = startServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.serverField.setText(server.address)
        val view = activity.window.decorView
        // setup() has already measured the view, so its width and height are non-zero; NATIVE
        // graphics mode makes draw produce real pixels.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        val file = File("target/first-screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen: $file")
        server.stop()
    }
}
