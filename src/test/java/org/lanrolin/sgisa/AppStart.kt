package org.lanrolin.sgisa

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user opens it (the README's start command runs this), lets the map load its
 * tiles, and saves a picture of the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h800dp-xhdpi")
class AppStart {
    @Test
    fun run() {
        val main = AndroidHost.start()
        AndroidHost.idle(5000)
        val root = main.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The map shows a new frame only after it has been drawn once, as on a device's next frame.
        root.draw(Canvas(picture))
        main.mapLayerMan.redrawLayers()
        AndroidHost.idle(2000)
        root.draw(Canvas(picture))
        val file = File("target/main-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen: ${file.absolutePath}")
    }
}
