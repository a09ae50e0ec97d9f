/*
 * The program's start under Robolectric: starts the stand-in TV and provisioning server of stubs/
 * on 127.0.0.1, opens MainActivity, carries out the steps of -Dsteps (separated by ';') as a person
 * would, prints what each step changed, and saves a screenshot to target/run-app.png.
 * mvn -q test -Dtest=RunApp -Dsteps='serverUrlInput=http://127.0.0.1:8765;adminPassInput=admin;loadFriendsBtn'
 */
package com.torritor.provisioner

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import stubs.StandInTv
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        // Downloads folder from -Ddownloads, filled with three small APKs only when it is empty or
        // missing, so files already placed there are served as they are.
        val downloads = File(System.getProperty("downloads", "target/downloads"))
        if (downloads.list().isNullOrEmpty()) {
            listOf("tv-receiver.apk", "vlc-tv.apk", "tivimate.apk").forEach { AppDriver.writeApk(File(downloads, it)) }
        }
        // Fixed default ports 5555 and 8765, overridable by -Dtv.port and -Dserver.port, so typed
        // steps can point the app at them.
        val tv = StandInTv(Integer.getInteger("tv.port", 5555))
        val server = StandInServer(Integer.getInteger("server.port", 8765), System.getProperty("server.password", "admin"), downloads)
        println("Stand-in TV on 127.0.0.1:${tv.port}, stand-in server on ${server.url} (downloads: $downloads)")
        val app = AppDriver()
        var log = emptyList<String>()
        var shown = mapOf<String, String>()
        var toasts = 0
        // The leading empty step performs nothing and only prints the state at start.
        for (step in listOf("") + System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
            if (step.isNotEmpty()) {
                println("> $step")
                app.perform(step)
            }
            val newLog = app.text("logOutput").lines().filter { it.isNotEmpty() }
            // Number of old lines that scrolled off the front: the smallest i where the old log
            // without its first i lines begins the new log. Old a,b,c and new b,c,d give i = 1, so
            // only d is printed; at i = log.size both sides are empty, so a match always exists.
            val kept = (0..log.size).first { newLog.take(log.size - it) == log.drop(it) }
            newLog.drop(log.size - kept).forEach { println("  log: $it") }
            log = newLog
            val now = listOf("tvStatusText", "friendDetailText").associateWith { app.text(it) }
            // Only the status texts that changed since the last step are printed.
            now.filter { shown[it.key] != it.value }.forEach { println("  ${it.key}: ${it.value}") }
            shown = now
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            // Drains every activity started during the step; for a chooser, the wrapped intent
            // supplies the data and the text.
            while (true) {
                val started = shadowOf(app.activity).nextStartedActivity ?: break
                val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                val intent = inner ?: started
                println("  started: " + listOfNotNull(started.action, inner?.action, intent.dataString, intent.getStringExtra(Intent.EXTRA_TEXT)).joinToString(" "))
            }
        }
        screenshot(app, File("target/run-app.png"))
        server.close()
        tv.close()
    }

    /** Draws the whole window, the scrolled content laid out at its full height. */
    private fun screenshot(app: AppDriver, file: File) {
        val decor = app.activity.window.decorView
        val scroll = app.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val width = decor.width
        // Window height with the scroll view's visible height swapped for its content's full
        // height: window 1280, scroll 1100 and content 2000 give 2180.
        val height = decor.height - scroll.height + scroll.getChildAt(0).height
        // Measuring and laying out the window at that exact size lets the scroll view hold its
        // whole content, so the drawing includes what was scrolled out of view.
        decor.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        decor.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
