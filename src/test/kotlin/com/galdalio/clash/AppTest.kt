package com.galdalio.clash

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import backend.BackendServer
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.fragment.setting.SettingFragment
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.service.ClashVpnService
import com.pelvarel.vpn.service.store.ServiceStore
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.IdentityHashMap

/**
 * Base of the app's tests: the package gets a signing certificate (as an installed app has), the backend stand-in
 * runs on 127.0.0.1 and the app's own host setting points at it. Also the steps the tests share: the first start
 * through the splash, the main screen, the daily sign-in, the screens and toasts the app shows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendServer
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication
    val mmkv: MMKV get() = MMKV.defaultMMKV()
    /** The main screen, once [openMain] opened it. */
    lateinit var main: UIMainActivity
    /** The VPN service a test runs; destroyed after the test. */
    var vpn: ServiceController<ClashVpnService>? = null
    /** The account the app is logged in with. */
    val user: String get() = mmkv.decodeString("remember_username")!!
    /** The backend stand-in's seed data. */
    val seed: JsonObject by lazy { Gson().fromJson(File("stubs/backend/backend-data.json").readText(), JsonObject::class.java) }
    val nodeNames: List<String> by lazy { seed.getAsJsonArray("nodes").map { it.asJsonObject["name"].asString } }
    val profiles get() = runBlocking { UIMainActivity.profileBinder!!.queryAll() }
    /** The activity starts already recorded when each activity was created. */
    private val startedBefore = IdentityHashMap<Activity, List<Intent>>()

    @Before
    fun startBackend() {
        resetStatics()
        // Any fixed bytes will do here, because the backend is given the digest of these same
        // bytes just below.
        val signature = Signature("3082016a30820113a003020102")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
        // Lowercase hex SHA-256 of the signature, two digits per byte (a byte of -1 gives "ff"),
        // so 32 bytes become 64 characters.
        val digest = MessageDigest.getInstance("SHA256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        backend = BackendServer(0, digest).start()
        // Set before any screen is built, so the app's first request already goes to this backend.
        mmkv.encode("current_host", backend.baseUrl)
        mmkv.encode("router_host", setOf(backend.baseUrl))
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Copied with toList(), so starts made after this activity is created do not appear in
            // its snapshot.
            override fun onActivityPreCreated(a: Activity, b: Bundle?) { startedBefore[a] = startedActivities.toList() }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /** Stops the engine (the test's VPN service, else a fresh one) and resets the app's static state. */
    @After
    fun tearDown() {
        try {
            (vpn ?: Robolectric.buildService(ClashVpnService::class.java).create()).destroy()
            // Lets the work posted by destroy() run before the static state is cleared under it.
            idle()
        } finally {
            // Runs even when stopping the engine throws, so the next test still starts from
            // cleared statics and a stopped backend.
            resetStatics()
            backend.stop()
        }
    }

    /** The app's static state; also cleared before each test, as a previous test's engine thread may still write it. */
    private fun resetStatics() {
        HomeFragment.clashRunning = false
        HomeFragment.isGlo = false
        UIMainActivity.subUrl = null
        UIMainActivity.newUuid = null
        UIMainActivity.subed = false
    }

    /** Runs the main looper (its clock moved on by [stepMs] each round, so delayed posts run too) and lets the app's
     *  network threads answer until [done] holds. */
    fun waitUntil(seconds: Int = 20, stepMs: Long = 0, done: () -> Boolean) {
        // Wall-clock time, because the app's network threads run in real time and not on the
        // looper's clock; the default of 20 s ends 20,000 ms from now.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            // Throws IllegalStateException("timed out") instead of spinning forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(stepMs)
            // Gives the app's network threads time to answer between rounds.
            Thread.sleep(20)
        }
    }

    /** Runs what is due on the main looper, after moving its clock on by [ms]. */
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // idleFor() moves the clock on and runs posts that become due; idle() runs only what is
        // due now.
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
    }

    /** Activity starts, recorded app-wide by Robolectric, oldest first. */
    @Suppress("UNCHECKED_CAST")
    private val startedActivities: MutableList<Intent>
        get() = ShadowInstrumentation::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }
            .get(shadowOf(ShadowInstrumentation.getInstrumentation())) as MutableList<Intent>

    /** The activity started last since [from] was created (not one an earlier screen started), or null. */
    fun started(from: Activity): Intent? {
        // An activity with no snapshot gets an empty list, so every recorded start counts for it.
        val before = startedBefore[from].orEmpty()
        // Compared by identity, so only the very Intent objects recorded before this activity was
        // created are left out.
        return startedActivities.lastOrNull { i -> before.none { it === i } }
    }

    /** Takes [started] off the record, so a later call sees only newer starts. */
    fun take(from: Activity): Intent? = started(from)?.also { i -> startedActivities.removeIf { it === i } }

    /** The start [from] asked for, checked to be of [cls]. */
    fun opened(from: Activity, cls: Class<*>): Intent = started(from).also { assertEquals(cls.name, it?.component?.className) }!!

    /** Waits until [from] asks for a start, then [opened]. */
    fun awaitOpened(from: Activity, cls: Class<*>): Intent {
        waitUntil { started(from) != null }
        return opened(from, cls)
    }

    /** Builds [cls] up to resumed; the backend's replies wait meanwhile, as on a device, where onCreate..onResume run
     *  in one message and no reply can come between them. */
    fun <T : Activity> show(cls: Class<T>, intent: Intent? = null): T {
        val hold = java.util.concurrent.CountDownLatch(1)
        // While this latch is set, the backend's replies wait for it.
        backend.hold = hold
        try {
            return Robolectric.buildActivity(cls, intent).setup().get()
        } finally {
            backend.hold = null
            // Released in finally, so a failing setup() does not leave the backend's replies
            // waiting forever.
            hold.countDown()
        }
    }

    /** Starts the screen [from] asks for, checking it is [cls]. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T = show(cls, opened(from, cls))

    /** The first start: the splash (started with [from]) registers the device and logs in; returns the intent of the
     *  screen it opens. */
    fun logIn(from: Intent? = null): Intent {
        val splash = show(SplashActivity::class.java, from)
        waitUntil { started(splash) != null }
        return started(splash)!!
    }

    /** The main screen the splash opens; with [profile], once its start-up subscription (GET_AIRNODES) has made the
     *  engine's active profile (its import of the nodes may still run). */
    fun openMain(from: Intent? = null, profile: Boolean = false): UIMainActivity {
        main = show(UIMainActivity::class.java, logIn(from))
        // Both the subscription URL and an active profile must exist; either one alone is not
        // enough.
        if (profile) waitUntil { UIMainActivity.subUrl != null && runBlocking { UIMainActivity.profileBinder!!.queryActive() } != null }
        return main
    }

    /** VIP through the daily sign-in on the Setting tab; the renewed subscription is then imported by the engine. */
    fun signIn() {
        // the main screen's start-up import has made its profile active, so the sign-in's import renews that one
        waitUntil { runBlocking { UIMainActivity.profileBinder?.queryActive() } != null }
        (main.fragments[1] as SettingFragment).requireView().findViewById<View>(R.id.tvSignIn).performClick()
        // VIP shows as a validity time in ms that lies in the future.
        waitUntil { mmkv.decodeLong("vpn_valid_period") > System.currentTimeMillis() }
        waitUntil { ServiceStore(app).nodes != null && UIMainActivity.newUuid != null && UIMainActivity.subUrl != null }
    }

    /** The engine reports started before it has any proxy group: the speed test [more] starts ends, and runs again;
     *  then the engine reports stopped. */
    fun speedTestEndsWhileTheEngineHasNoGroups(more: TextView) {
        // setPackage makes the broadcast reach only this app's receivers.
        app.sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(app.packageName)); idle()
        more.performClick()
        // The speed test ends once the button shows its idle label again.
        waitUntil { more.text.toString() == "线路测速" }
        more.performClick()
        // A second click starts the test again: the label now reads as running.
        assertEquals("测速中", more.text.toString())
        waitUntil { more.text.toString() == "线路测速" }
        app.sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).setPackage(app.packageName)); idle()
    }

    fun str(id: Int): String = app.getString(id)
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    /** Text of a toast the app showed with its own layout (RxToast); null for a plain one. */
    private fun Toast.rxText() = view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()
    /** The latest toast's text. */
    fun toast(): String? = ShadowToast.getLatestToast()?.rxText()
    /** Whether the app toasted [s] (through RxToast, or with [plain] also as a plain toast). */
    fun toasted(s: String, plain: Boolean = false) = (plain && ShadowToast.showedToast(s)) || shadowOf(app).shownToasts.any { it.rxText() == s }
    /** How many times the app toasted [s] through RxToast. */
    fun toasts(s: String) = shadowOf(app).shownToasts.count { it.rxText() == s }
    /** A local address nothing listens on: requests to it fail as on a lost network. */
    fun deadHost() = java.net.ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

    /**
     * The most recently shown dialog of type T, or null if none has been shown.
     */
    inline fun <reified T : Dialog> shown(): T? = ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull()

    /**
     * mode is an AppOpsManager mode such as MODE_ALLOWED, set for this app's uid.
     */
    fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /** Lays [v] out at [w] x [h] px, so lists bind their rows. */
    fun layout(v: View, w: Int = 1080, h: Int = 4000) {
        // EXACTLY specs force the given size, so rows up to 4000 px high get bound.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
    }

    fun visibleTexts(v: View): List<String> = when {
        // A view that is not VISIBLE (INVISIBLE or GONE) drops its whole subtree.
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        // Blank texts are left out.
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
