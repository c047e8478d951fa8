/*
 * Drives the main screen's Setting tab one row or flow at a time and checks what each one leaves
 * behind: backend records, mmkv keys, toasts, dialogs and the intents it starts. Most tests begin
 * with openSettingTab, which opens the main screen, selects the Setting item and keeps the tab's
 * root in tab. click and text use that root by default. Tests that need the engine's profile first
 * wait on subscribed. The two nested classes answer for outside parts: Gallery turns MediaStore
 * inserts into temp files, and PosterLoaderFactory answers each GlideUrl load with fixed PNG
 * bytes.
 */
package com.galdalio.clash

import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.os.ParcelFileDescriptor
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.galdalio.clash.act.AgreementAndPrivacyActivity
import com.galdalio.clash.act.AppCrashedActivity
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.InstallApplicationActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.LossPreventionActivity
import com.galdalio.clash.act.ShareActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.fragment.recharge.BackupRechargeActivity
import com.galdalio.clash.webview.BZYWebViewKeFu
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelvarel.vpn.service.model.Profile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale

/** Setting tab of the main screen: its rows, sharing, the share poster, password change, repair, sign-in, crash-log upload and language. */
class SettingTabTest : AppTest() {
    /**
     * Root view of the Setting fragment, set by openSettingTab. click and text default to it, so a
     * test must open the tab before calling them without a root, or reading this lateinit throws.
     */
    private lateinit var tab: View

    /** Splash registers the device and logs in; the main screen it opens shows the Setting tab. */
    private fun openSettingTab(from: Intent? = null) {
        openMain(from)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_setting
        idle()
        // Calls take(main) until it returns null, so whatever main produced while opening is used
        // up before the test starts its own checks.
        while (take(main) != null) Unit
        // The fragment is looked up by the tag "setting". The !! fails the test at once if
        // switching items did not add it, and requireView throws if its view does not exist yet.
        tab = main.supportFragmentManager.findFragmentByTag("setting")!!.requireView()
        assertTrue(tab.isShown)
    }

    /**
     * Pass the decor view of a dialog or another activity as root to reach views outside the tab.
     * click runs idle() after the click, so work posted by the click runs before the next
     * assertion.
     */
    private fun click(id: Int, root: View = tab) { root.findViewById<View>(id).performClick(); idle() }
    private fun text(id: Int, root: View = tab) = root.findViewById<TextView>(id).text.toString()
    /** The start-up subscription (GET_AIRNODES) has made the engine's profile. */
    private fun subscribed() = waitUntil { UIMainActivity.subed && UIMainActivity.subUrl?.startsWith(backend.baseUrl) == true }

    // ---- the tab's rows ----

    @Test
    fun copyAccountIdPutsTheUserNameOnTheClipboard() {
        openSettingTab()
        // The id row shows the name the test logged in with, and its copy button must put exactly
        // that text on the clipboard.
        assertEquals(user, text(R.id.userIdentityNumber))
        click(R.id.userIdentityNumberCopy)
        assertEquals(user, clip())
        assertEquals(str(R.string.CopyToClipboard), toast())
    }

    @Test
    fun newAccountShowsExpiredTemporaryUserAndTopUpOpensTheRechargeScreen() {
        openSettingTab()
        // A freshly registered user has no VIP time, so the tab shows the temporary-user label and
        // the expired text instead of a date.
        assertEquals(str(R.string.TemporaryUser), text(R.id.userIdentity))
        assertEquals(str(R.string.AccountExpired), text(R.id.expirationTime))
        click(R.id.clTopUp)
        next(main, BackupRechargeActivity::class.java)
    }

    @Test
    fun noticeShowsTheBackendNoticeAndReadCloses() {
        // The notice is added before the tab opens. Waiting on the have_read entry makes sure its
        // text has arrived before the row is clicked.
        backend.addNotice("Maintenance on Friday 22:00")
        openSettingTab()
        waitUntil { mmkv.decodeString("have_read", "")!!.contains("Maintenance on Friday") }
        click(R.id.clNotice)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(visibleTexts(dialog.window!!.decorView).any { it.contains("Maintenance on Friday 22:00") })
        // The confirm button is inside the dialog, so the dialog's decor view is the root.
        click(R.id.tv_sure, dialog.window!!.decorView)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun termsAndPrivacyOpenTheirOwnTextInEnglishAndChinese() {
        for ((language, locale) in listOf("English" to Locale.ENGLISH, "Chinese-CN" to Locale.CHINA)) {
            // The language is saved before opening, so the tab and the pages it opens start in
            // that language.
            mmkv.encode("languageInfo", language)
            openSettingTab()
            // Expected texts come from a context set to the same locale, so each page is compared
            // with that language's resources and not the default ones.
            val res = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(locale) })
            for ((row, title, body) in listOf(
                Triple(R.id.clTermsService, R.string.ServiceTerms, R.string.UserAgreementContent),
                Triple(R.id.clPrivacyPolicy, R.string.PrivacyPolicy, R.string.PrivacyPolicyContent),
            )) {
                click(row)
                val page = next(main, AgreementAndPrivacyActivity::class.java)
                assertEquals(res.getString(title), text(R.id.tv_title, page.window.decorView))
                assertEquals(res.getString(body), text(R.id.tv_content, page.window.decorView))
                click(R.id.aiBack, page.window.decorView)
                // Back must finish the page, so the next row is clicked from the main screen
                // again.
                assertTrue(page.isFinishing)
            }
        }
    }

    @Test
    fun customerServicePerAppProxyAndChannelOpenTheirTargets() {
        openSettingTab()
        click(R.id.clCustomerService)
        opened(main, BZYWebViewKeFu::class.java)
        click(R.id.clSubApplicationProxy)
        next(main, InstallApplicationActivity::class.java)
        click(R.id.clTelegraph)
        // The channel row starts a plain ACTION_VIEW intent for a web address instead of an
        // activity of this app.
        val channel = started(main)!!
        assertEquals(Intent.ACTION_VIEW, channel.action)
        assertEquals(Uri.parse("https://t.me/example_channel"), channel.data)
    }

    @Test
    fun shareShowsTheBackendTextAndLinkAndSharesTheLink() {
        openSettingTab()
        click(R.id.clShare)
        val next = opened(main, ShareActivity::class.java)
        val share = show(ShareActivity::class.java, next)
        val root = share.window.decorView
        // The share button becomes visible only after the backend's invite data is shown, so its
        // visibility marks that the reply arrived.
        waitUntil { root.findViewById<View>(R.id.tv_share_btn).visibility == View.VISIBLE }
        val invite = backend.user(user)!!.inviteCode
        assertEquals("邀请码: $invite", text(R.id.tv_share_conetent, root))
        // The link is the backend's base URL followed by share?code= and the user's invite code,
        // so code AB12 gives <baseUrl>share?code=AB12.
        val link = "${backend.baseUrl}share?code=$invite"
        assertEquals("您的专属链接为:\n$link", text(R.id.tv_share_url, root))
        click(R.id.tv_share_btn, root)
        val chooser = started(share)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        // The shared text is ShareTxt, then the link label and the link with no line break, while
        // tv_share_url puts the link on its own line.
        assertEquals(share.getString(R.string.ShareTxt) + "您的专属链接为:$link", send.getStringExtra(Intent.EXTRA_TEXT))
        click(R.id.aiBack, root)
        assertTrue(share.isFinishing)
    }

    @Test
    fun shareWithAnEndedSessionShowsTheBackendMessageAndNoButton() {
        openSettingTab()
        // Waiting for the subscription lets the start-up calls finish while the session is still
        // valid. Only after that is the session ended, so the share request is the call that
        // fails.
        subscribed()
        backend.expireSession(user)
        val share = show(ShareActivity::class.java)
        waitUntil { toast()?.startsWith(str(R.string.FailedSharedInformation)) == true }
        // The toast is FailedSharedInformation followed by the backend's own message, and the
        // button stays hidden because no invite data came back.
        assertEquals(str(R.string.FailedSharedInformation) + "登录已失效，请重新登录", toast())
        assertNotEquals(View.VISIBLE, share.findViewById<View>(R.id.tv_share_btn).visibility)
    }

    // ---- share poster: the poster URL is served by the test's own loader, never fetched ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lossPreventionSavesTheShownPosterToTheGallery() {
        // Collects every URL the replaced loader is asked for, which proves the poster was
        // requested from the expected address and from nowhere else.
        val asked = mutableListOf<String>()
        // A 40x60 PNG in one solid green, so the centre pixel stays green however the image view
        // scales it.
        val poster = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(10, 200, 30)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The loader is replaced before the tab opens, so each GlideUrl load through Glide is
        // answered with these bytes instead of a fetch.
        Glide.get(app).registry.replace(GlideUrl::class.java, InputStream::class.java, PosterLoaderFactory(poster, asked))
        openSettingTab()
        click(R.id.clFDS)
        val next = opened(main, LossPreventionActivity::class.java)
        // Registered under the MediaStore authority, so the app's MediaStore insert and openFile
        // calls reach Gallery and the saved bytes can be read back.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val page = Robolectric.buildActivity(LossPreventionActivity::class.java, next).setup().get()
        val green = Color.rgb(10, 200, 30)
        // Polls until the image view holds a bitmap whose centre pixel is the poster green, which
        // shows Glide has finished loading.
        waitUntil { (page.ivLossPrevention.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) == green } == true }
        assertEquals(listOf("https://assets.example/images/loss_prevention.jpg"), asked)
        click(R.id.tv_save, page.window.decorView)
        waitUntil { toasted(page.getString(R.string.StorageSuccessful), plain = true) }
        // single() also proves exactly one image was inserted. The file is decoded back, and its
        // centre pixel must still be green.
        val png = gallery.saved.single().readBytes()
        val saved = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(green, saved.getPixel(saved.width / 2, saved.height / 2))
        click(R.id.aiBack, page.window.decorView)
        assertTrue(page.isFinishing)
    }

    /** The device's gallery: MediaStore inserts become files. */
    class Gallery : ContentProvider() {
        /**
         * One temp file is created per insert, and the id handed back is the 1-based position in
         * this list.
         */
        val saved = mutableListOf<File>()
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            saved += File.createTempFile("gallery", ".png")
            // The first insert returns uri/1 and the second uri/2. openFile subtracts 1 to index
            // saved, so uri/1 opens saved[0].
            return Uri.withAppendedPath(uri, saved.size.toString())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(saved[uri.lastPathSegment!!.toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        override fun onCreate() = true
        /**
         * Queries, type lookups, deletes and updates are not served: they answer null or 0 rows.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Builds a loader that accepts every GlideUrl and serves the bytes from memory. asked is the
     * same list the test reads.
     */
    private class PosterLoaderFactory(val bytes: ByteArray, val asked: MutableList<String>) : ModelLoaderFactory<GlideUrl, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory) = object : ModelLoader<GlideUrl, InputStream> {
            override fun handles(model: GlideUrl) = true
            override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) =
                ModelLoader.LoadData(ObjectKey(model), object : DataFetcher<InputStream> {
                    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
                        // Glide may call loadData on one of its worker threads, so adding to the
                        // shared list is synchronized on that list.
                        synchronized(asked) { asked += model.toStringUrl() }
                        callback.onDataReady(ByteArrayInputStream(bytes))
                    }
                    override fun cleanup() {}
                    override fun cancel() {}
                    override fun getDataClass() = InputStream::class.java
                    override fun getDataSource() = DataSource.LOCAL
                })
        }
        override fun teardown() {}
    }

    /**
     * Opens the Setting tab, then the change-password screen, and returns that screen's root for
     * submit and text.
     */
    private fun changePwdScreen(): View {
        openSettingTab()
        click(R.id.clChangePsw)
        return next(main, ChangePwdActivity::class.java).window.decorView
    }

    private fun submit(root: View, old: String, new: String) {
        // Fills both fields and presses the change button. The click helper idles afterwards, so
        // the screen's checks have run before the next assertion.
        root.findViewById<EditText>(R.id.et_original_password).setText(old)
        root.findViewById<EditText>(R.id.et_new_password).setText(new)
        click(R.id.tv_change, root)
    }

    @Test
    fun changePasswordChangesItOnTheBackendAndForgetsTheSavedOne() {
        val root = changePwdScreen()
        val old = backend.user(user)!!.password
        // The backend's current password is sent as the old one, so the change is accepted.
        submit(root, old, "fresh-pass-77")
        waitUntil { toasted(str(R.string.PasswordChangedSuccessfully)) }
        assertEquals("fresh-pass-77", backend.user(user)!!.password)
        // After a successful change, the remembered password is removed from mmkv.
        assertNull(mmkv.decodeString("remember_password"))
    }

    @Test
    fun changePasswordChecksBeforeSending() {
        val root = changePwdScreen()
        val old = backend.user(user)!!.password
        // An old password made only of spaces counts as empty and is flagged under its own field.
        submit(root, "  ", "whatever1")
        assertEquals(str(R.string.please_input_original_password), text(R.id.tv_original_password_error, root))
        submit(root, old, "")
        assertEquals(str(R.string.please_input_new_password), text(R.id.tv_new_password_error, root))
        // The old password padded with spaces is still refused as the same password, so the
        // comparison ignores surrounding spaces.
        submit(root, old, " $old ")
        assertEquals(str(R.string.PasswordSame), toast())
        // abc12 has 5 characters and is refused for its length.
        submit(root, old, "abc12")
        assertEquals(str(R.string.PasswordLength), toast())
        // None of the four attempts may reach the backend: after a short wait, the stored password
        // is still the old one.
        Thread.sleep(300); idle()
        assertEquals(old, backend.user(user)!!.password)
        // each eye shows its own field in plain text
        root.findViewById<CheckBox>(R.id.cb_new_password_hide).isChecked = true
        // Checking the new-password eye switches only that field to plain text. The old-password
        // field stays masked.
        assertTrue(root.findViewById<EditText>(R.id.et_new_password).transformationMethod is HideReturnsTransformationMethod)
        assertFalse(root.findViewById<EditText>(R.id.et_original_password).transformationMethod is HideReturnsTransformationMethod)
    }

    @Test
    fun changePasswordWithAWrongOldPasswordShowsTheBackendReason() {
        val root = changePwdScreen()
        val old = backend.user(user)!!.password
        // The expected toast is PasswordModificationFailed followed by the backend's reason text.
        val refused = str(R.string.PasswordModificationFailed) + "原密码错误"
        submit(root, old + "x", "fresh-pass-77")
        waitUntil { toasted(refused) }
        // a second try is answered once, by its own reply
        submit(root, old + "y", "fresh-pass-77")
        // Two wrong tries must give exactly two toasts. The extra 300 ms wait would catch the
        // first reply being shown again when the second one arrives.
        waitUntil { toasts(refused) >= 2 }
        Thread.sleep(300); idle()
        assertEquals(2, toasts(refused))
        assertEquals(old, backend.user(user)!!.password)
    }

    @Test
    fun logOutClearsTheSessionAndProfilesAndOpensLogin() {
        openSettingTab()
        subscribed()
        // Waits until the engine has an active profile, so logging out has something to clear.
        waitUntil { runBlocking { UIMainActivity.profileBinder!!.queryActive() } != null }
        click(R.id.clExit)
        // Both tokens are already gone right after the click, before any waiting, so the tab
        // clears them during the click itself.
        assertNull(mmkv.decodeString("ph_token"))
        assertNull(mmkv.decodeString("token"))
        opened(main, LoginActivity::class.java)
        assertTrue(main.isFinishing)
        // Profiles disappear later, so only their final state is awaited.
        waitUntil { profiles.isEmpty() }
    }

    @Test
    fun repairKeepsOnlyTheAppProfileAndReportsDone() {
        openSettingTab()
        subscribed()
        // Adds a stray Url profile named left-over next to the app's own one.
        runBlocking { UIMainActivity.profileBinder!!.create(Profile.Type.Url, "left-over") }
        // Uses performClick instead of the click helper. click would idle, which could let the
        // repair finish and close the progress dialog before the test checks that it is showing.
        tab.findViewById<View>(R.id.clInitializationRepair).performClick()
        assertEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
        waitUntil { toasted(str(R.string.RepairCompletedInit)) }
        // Only clash_config may remain after the repair.
        assertEquals(setOf("clash_config"), profiles.map { it.name }.toSet())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Waiting past five seconds checks that the timeout toast does not also appear after a
        // repair that already finished.
        Thread.sleep(5500); idle()
        assertFalse(toasted(str(R.string.FixTimeout), plain = true))
    }

    @Test
    fun repairWithoutTheEngineTimesOutAfterFiveSeconds() {
        openSettingTab()
        subscribed()
        // With no profile binder, the repair cannot reach the engine and has to end by its
        // timeout.
        UIMainActivity.profileBinder = null
        val t0 = System.currentTimeMillis()
        click(R.id.clInitializationRepair)
        waitUntil { toasted(str(R.string.FixTimeout)) }
        // Checks that the timeout toast did not come early. The bound is 4500 ms, just under five
        // seconds.
        assertTrue(System.currentTimeMillis() - t0 >= 4500)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun dailySignInAddsVipMinutesRefreshesExpiryAndRefetchesNodes() {
        openSettingTab()
        subscribed()
        // Every profile is deleted first, so the final wait proves that signing in fetched the
        // nodes again and recreated clash_config.
        runBlocking { profiles.forEach { UIMainActivity.profileBinder!!.delete(it.uuid) } }
        val before = System.currentTimeMillis()
        click(R.id.tvSignIn)
        waitUntil { toasted(str(R.string.SuccessfullyUpdatedUserInformation)) }
        val expire = backend.user(user)!!.vipExpire
        assertTrue(expire > before)
        // Whole minutes from the click to the new expiry. For example, 90 minutes and 30 seconds
        // is 5,430,000 ms, which gives 90, the number that must replace %d in the SingInGive
        // toast.
        val mins = (expire - before) / 60_000
        assertTrue(toasted(str(R.string.SingInGive).replace("%d", mins.toString())))
        // The new expiry is stored under vpn_valid_period and shown on the tab as MM/dd/yyyy HH:mm
        // in English format.
        assertEquals(expire, mmkv.decodeLong("vpn_valid_period"))
        assertEquals(SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(expire), text(R.id.expirationTime))
        // the Home tab is redrawn too
        assertNotEquals(str(R.string.AccountExpired), text(R.id.tvExpirationTime, main.fragments[0].requireView()))
        waitUntil { profiles.map { it.name } == listOf("clash_config") }
    }

    @Test
    fun secondSignInTheSameDayIsRefusedWithTheBackendReason() {
        openSettingTab()
        // The first sign-in of the day succeeds. A second one right after must be answered with
        // CheckFailed followed by the backend's refusal text.
        click(R.id.tvSignIn)
        waitUntil { toasted(str(R.string.SuccessfullyUpdatedUserInformation)) }
        val expire = backend.user(user)!!.vipExpire
        click(R.id.tvSignIn)
        waitUntil { toasted(str(R.string.CheckFailed) + "今日已签到") }
        // The refused sign-in leaves the expiry unchanged.
        assertEquals(expire, backend.user(user)!!.vipExpire)
    }

    // ---- crash file kept by MainApplication, uploaded through the OSS SDK to the backend's endpoint ----

    @Test
    fun crashIsKeptAndItsLogIsUploaded() {
        // An external dir is added so getExternalFilesDir("CrashLog") has a directory to return;
        // the !! below depends on it.
        ShadowEnvironment.addExternalDir("sdcard")
        openSettingTab()
        // Calls the installed default handler directly with a known message, so no thread really
        // dies.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("tab test crash 42"))
        assertEquals(AppCrashedActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // single() also proves that only one crash file was written.
        val file = app.getExternalFilesDir("CrashLog")!!.listFiles()!!.single()
        assertTrue(file.readText().contains("tab test crash 42"))
        // All-files access is set to allowed before the upload row is clicked, so the click goes
        // on to the upload.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        click(R.id.clUploadErrorLog)
        waitUntil { backend.uploadedKeys().isNotEmpty() }
        val key = backend.uploadedKeys().single()
        // The key must be the bucket path, the user name (escaped for the regex), an underscore
        // and 14 digits, ending in .txt. The uploaded bytes must match the crash file byte for
        // byte.
        assertTrue(key, Regex("example-bucket/app/errlog/${Regex.escape(user)}_\\d{14}\\.txt").matches(key))
        assertArrayEquals(file.readBytes(), backend.uploaded(key))
        // The progress dialog must close once the upload has ended.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    @Test
    fun uploadWithoutLogsSaysSoAndWithoutAccessAsksForIt() {
        ShadowEnvironment.addExternalDir("sdcard")
        openSettingTab()
        // Existing crash logs are deleted so the no-logs branch is reached.
        app.getExternalFilesDir("CrashLog")!!.listFiles()!!.forEach(File::delete)
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        click(R.id.clUploadErrorLog)
        // Without access, the click opens the all-files access settings instead of uploading.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, started(main)!!.action)
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        click(R.id.clUploadErrorLog)
        assertEquals(str(R.string.NoErrorLogs), toast())
        // After a short wait, nothing may have been uploaded.
        Thread.sleep(300); idle()
        assertTrue(backend.uploadedKeys().isEmpty())
    }

    // ---- language: each choice restarts the app in that language ----

    @Test
    fun languageSwitchRestartsTheAppInTheChosenLanguage() {
        openSettingTab()
        // Positions 0, 1 and 2 hold Chinese-CN, Chinese-HK and English. The loop picks 1, 2 and
        // then 0, so each pick differs from the one before it.
        for ((pos, saved, shown) in listOf(
            Triple(1, "Chinese-HK", "語言切換"), Triple(2, "English", "Language"), Triple(0, "Chinese-CN", "语言切换"),
        )) {
            click(R.id.clApplicationLanguage)
            val sheet = ShadowDialog.getLatestDialog()
            val list = sheet.findViewById<RecyclerView>(R.id.RvLanguage)
            // The RecyclerView is laid out at 1000 by 1000 so it binds view holders; without that,
            // findViewHolderForAdapterPosition returns null.
            layout(list, 1000, 1000)
            assertEquals(3, list.adapter!!.itemCount)
            list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.clBox).performClick()
            idle()
            assertEquals(saved, mmkv.decodeString("languageInfo"))
            val restart = started(main)!!
            assertEquals(SplashActivity::class.java.name, restart.component!!.className)
            // The restart starts Splash in a new task with the old task cleared, and main itself
            // finishes.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
            assertTrue(main.isFinishing)
            // The restart intent is reused to open the main screen again, where the language row's
            // title must be in the chosen language.
            openSettingTab(restart)
            assertEquals(shown, text(R.id.tvLanguageSwitching))
        }
    }
}
