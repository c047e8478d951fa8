package com.galdalio.clash

import android.app.Activity
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.galdalio.clash.app.MainApplication
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.MessageDigest

/**
 * Base of the app's tests: the package gets a signing certificate (as an installed app has), the backend stand-in
 * runs on 127.0.0.1 and the app's own host setting points at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendServer
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
    val mmkv: MMKV get() = MMKV.defaultMMKV()

    @Before
    fun startBackend() {
        val signature = Signature("3082016a30820113a003020102")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
        val digest = MessageDigest.getInstance("SHA256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        backend = BackendServer(0, digest).start()
        mmkv.encode("current_host", backend.baseUrl)
        mmkv.encode("router_host", setOf(backend.baseUrl))
    }

    @After
    fun stopBackend() = backend.stop()

    /** Runs the main looper (and lets the app's network threads answer) until [done] holds. */
    fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The activity started last by [from], or null. */
    fun started(from: Activity) = shadowOf(from).peekNextStartedActivity()

    fun visibleTexts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
