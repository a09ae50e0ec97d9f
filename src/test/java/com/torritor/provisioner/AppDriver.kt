/*
 * Drives MainActivity under Robolectric as a person would, for RunApp and the tests: the phone's
 * Wi-Fi address is 127.0.0.1, and each step (type, tap, select, pick) waits until the work the app
 * started has settled.
 */
package com.torritor.provisioner

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AppDriver {
    val activity: MainActivity
    private val work: Job

    init {
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val scope = MainActivity::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(activity)
        work = (scope as CoroutineScope).coroutineContext[Job]!!
        settle()
    }

    /** Runs the main looper until every coroutine the activity launched has ended. */
    fun settle() {
        val end = System.currentTimeMillis() + 120_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (work.children.any() && System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** ID=TEXT types, ID taps, ID#N selects item N, tap:TEXT taps the view showing TEXT, pick:PATH answers the file picker. */
    fun perform(step: String) {
        val (name, op, value) = Regex("(\\w+)([=#:]?)(.*)", RegexOption.DOT_MATCHES_ALL).matchEntire(step.trim())!!.destructured
        when {
            op == ":" && name == "tap" -> viewShowing(activity.window.decorView, value)!!.performClick()
            op == ":" && name == "pick" -> {
                val request = shadowOf(activity).nextStartedActivityForResult
                val answer = Intent().setData(Uri.fromFile(File(value).absoluteFile))
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
            }
            op == "=" -> view<EditText>(name).setText(value)
            op == "#" -> view<Spinner>(name).setSelection(value.toInt())
            else -> view<View>(name).performClick()
        }
        settle()
    }

    fun <T : View> view(name: String): T = activity.findViewById(R.id::class.java.getField(name).getInt(null))

    fun text(name: String): String = view<TextView>(name).text.toString()

    private fun viewShowing(view: View, text: String): View? = when {
        view is TextView && view !is EditText && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewShowing(view.getChildAt(it), text) }
        else -> null
    }

    companion object {
        /** Writes a small APK-like ZIP (over 1 KiB, stored) to file. */
        fun writeApk(file: File) {
            file.parentFile?.mkdirs()
            ZipOutputStream(file.outputStream()).use { zip ->
                zip.setLevel(0)
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write(ByteArray(2048) { (it % 251).toByte() })
            }
        }
    }
}
