/*
 * Boots the launcher activity under Robolectric against a local test server and reports what the
 * user would first see. If launching immediately starts another activity, that activity is built
 * from the same intent and taken as the screen on top. Its view tree is then printed and drawn
 * into a bitmap.
 */
package pelritec.shimo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pelritec.shimo.Home.FolderActivity
import standin.StandInServer
import java.io.File

/**
 * The start: runs the app as Android would (the manifest's Application and its launcher activity)
 * against the server stand-in, then prints the visible screen and writes target/app-start.png.
 * Run with `mvn -q test -Dtest=AppStart` (surefire's default run skips this class by its name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val server = StandInServer.start()
        try {
            val launcher = Robolectric.buildActivity(FolderActivity::class.java).setup().get()
            // Runs the work the activities posted to the main looper, so any redirect has been
            // started before it is checked.
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(launcher).peekNextStartedActivity()
            val shown = if (next != null) Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get() else launcher
            shadowOf(Looper.getMainLooper()).idle()
            println("Launcher: ${launcher.javaClass.name}; on top: ${shown.javaClass.name}")
            val root = shown.window.decorView
            print(root, "")
            try {
                // A fixed 1080 by 1920 screen. Measure and layout come before draw so that every
                // view has a size.
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                root.layout(0, 0, 1080, 1920)
                val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target").mkdirs()
                File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to target/app-start.png")
            } catch (e: Throwable) {
                println("No picture on this machine: $e")
            }
        } finally {
            server.stop()
        }
    }

    private fun print(view: View, indent: String) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.visibility != View.VISIBLE) return
        // Ids without a resource entry name make the lookup throw, and they are printed without a
        // name.
        val id = if (view.id != View.NO_ID) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = if (view is TextView && view.text.isNotEmpty()) " \"${view.text}\"" else ""
        println("$indent${view.javaClass.simpleName}$id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
