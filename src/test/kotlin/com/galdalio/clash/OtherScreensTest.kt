/*
 * Drives the app's secondary screens and dialogs under Robolectric against a test backend, which
 * each test seeds with point cards, rewards, releases or promotions and then reads back to see
 * what the screen sent. A test opens a screen with the base class's helpers and acts on its views
 * by id. It then uses waitUntil to wait for asynchronous replies before checking view text,
 * toasts, MMKV keys, broadcasts, started activities or backend records. Shared state comes from
 * AppTest: the backend, mmkv, the logged-in user, and UIMainActivity's static profileBinder and
 * subUrl. So each test sets what it relies on first, for example calling logIn() before a screen
 * that needs a session.
 */
package com.galdalio.clash

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.AgreementAndPrivacyActivity
import com.galdalio.clash.act.AppCrashedActivity
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.InstallApplicationActivity
import com.galdalio.clash.act.MainActivity
import com.galdalio.clash.act.MyPointCardActivity
import com.galdalio.clash.act.ProxyModeActivity
import com.galdalio.clash.act.SettingActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.act.WFChangeNodeActivity
import com.galdalio.clash.act.ZFBTXActivity
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.view.dialog.ActivityLinkDialog
import com.galdalio.clash.view.dialog.DialogAppVersion
import com.galdalio.clash.view.dialog.DialogPayTypeChoose
import com.galdalio.clash.view.dialog.DialogSelectServerChoose
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.ClashVpnService
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.store.ServiceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * The other screens: point card, cash withdrawal, the older settings / proxy-mode /
 * node screens, the engine test screen, the crash screen, and the update, promotion and pay-type dialogs.
 */
class OtherScreensTest : AppTest() {
    // ---- helpers ----
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    /** ZFBTXActivity as a device starts it: its first reply arrives after the screen is shown. */
    private fun openWithdraw(): ZFBTXActivity {
        // With a 1500 ms reply delay, the requests the screen makes while it is created are
        // answered only after show() has returned.
        backend.replyDelayMs = 1500
        // also runs once show has returned, so only the creation-time requests see the delay and
        // later requests in the test are answered at once.
        return show(ZFBTXActivity::class.java).also { backend.replyDelayMs = 0 }
    }

    /**
     * A UUID without dashes is 32 hex digits, and the first 16 uppercased make the card number.
     * The malformed-card test depends on that length of 16: it drops one character to get 15, or
     * swaps the 16th. Every call gives a different random card, so one that was never added is
     * unknown to the backend.
     */
    private fun newCard() = UUID.randomUUID().toString().replace("-", "").take(16).uppercase()

    // ---- Mine tab of the main screen ----

    @Test
    fun mineTabShowsTheAccountAndOpensThePointCardAndWithdrawScreens() {
        // The value logIn returns is passed to show as the main screen's starting input.
        val first = logIn()
        // Global mode is stored before the main screen is created, so the Mine tab reads it on its
        // first display.
        mmkv.encode("global_model", true)
        main = show(UIMainActivity::class.java, first)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Menu index 2, the third item, is the Mine tab.
        assertEquals(str(R.string.mine), nav.menu.getItem(2).title)
        (nav.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        idle()
        // The tab is looked up by its fragment tag "mine", and requireView fails the test if the
        // fragment has no view.
        val tab = main.supportFragmentManager.findFragmentByTag("mine")!!.requireView()
        assertTrue(tab.isShown)
        fun mine(id: Int) = tab.findViewById<TextView>(id).text.toString()
        assertEquals(user, mine(R.id.tv_username))
        val format = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
        // The expiry is the stored vpn_valid_period millis, formatted with the same pattern and
        // locale as the screen uses.
        assertEquals(format.format(mmkv.decodeLong("vpn_valid_period")), mine(R.id.tv_expire_date))
        // The status reads as unsupported until an expiry three days ahead is fetched further
        // down, and after that it reads as supported.
        assertEquals("不支持加速", mine(R.id.tv_support_acceleration_status))
        // the stored Global mode shows on the switch too, so its first toggle is to Smart
        val mode = tab.findViewById<SwitchCompat>(R.id.sc_proxy_model)
        assertEquals("全局模式", mine(R.id.tv_proxy_model))
        assertTrue(mode.isChecked)
        // One click flips the switch to Smart. decodeBool defaults to true here, so a missing key
        // also fails the check.
        mode.performClick()
        assertFalse(mmkv.decodeBool("global_model", true))
        assertEquals("智能模式", mine(R.id.tv_proxy_model))
        // the Home tab's refresh brings the server's expiry to this tab too
        val until = System.currentTimeMillis() + 3 * 86_400_000L
        backend.setVipExpire(user, until)
        // fragments[0] is the Home tab. Its refresh icon fetches the expiry from the server, and
        // waitUntil then polls the Mine tab until the same value shows there.
        main.fragments[0].requireView().findViewById<View>(R.id.refresh_expire_iv).performClick()
        waitUntil { mine(R.id.tv_expire_date) == format.format(until) }
        assertEquals("支持加速", mine(R.id.tv_support_acceleration_status))
        // Calls take(main) until it returns null, so nothing left from earlier clicks is in the
        // way when the point-card screen is looked up next.
        while (take(main) != null) Unit

        val card = newCard()
        backend.addPointCard(card, 80)
        tab.findViewById<View>(R.id.tv_point_card).performClick()
        // The balance starts at 0 because the new card has not been redeemed yet. After
        // recharging, it shows the card's 80 points.
        val points = next(main, MyPointCardActivity::class.java)
        waitUntil { text(points, R.id.tv_point_card_balance) == "剩余点数：0" }
        points.findViewById<EditText>(R.id.et_point_card_id).setText(card)
        click(points, R.id.tv_point_card_recharge)
        waitUntil { text(points, R.id.tv_point_card_balance) == "剩余点数：80" }

        // rl_tixian is the entry that opens the withdrawal screen.
        tab.findViewById<View>(R.id.rl_tixian).performClick()
        opened(main, ZFBTXActivity::class.java)
    }

    // ---- MyPointCardActivity ----

    @Test
    fun pointCardShowsTheBalanceAndRedeemsACard() {
        // The balance request needs a session, so the user is logged in first.
        logIn()
        val card = newCard()
        backend.addPointCard(card, 120)
        val screen = show(MyPointCardActivity::class.java)
        waitUntil { text(screen, R.id.tv_point_card_balance) == "剩余点数：0" }
        screen.findViewById<EditText>(R.id.et_point_card_id).setText(card)
        click(screen, R.id.tv_point_card_recharge)
        waitUntil { text(screen, R.id.tv_point_card_balance) == "剩余点数：120" }
        assertTrue(toasted("点卡充值成功！"))
        // A successful redeem clears the input field.
        assertEquals("", text(screen, R.id.et_point_card_id))
        // The user's record on the backend holds the 120 points, which shows the redeem reached
        // the server.
        assertEquals(120, backend.user(user)!!.points.toInt())
    }

    @Test
    fun pointCardRefusesAMalformedCardUnsentAndAnUnknownOneWithTheServersReason() {
        // Empty input gets its own prompt. Three malformed cards all get one shared message: a
        // 15-character card, a 16-character card ending in '-', and one ending in a non-Latin
        // character. None of them is sent to the backend.
        logIn()
        val card = newCard()
        backend.addPointCard(card, 50)
        val screen = show(MyPointCardActivity::class.java)
        waitUntil { text(screen, R.id.tv_point_card_balance).isNotEmpty() }
        val input = screen.findViewById<EditText>(R.id.et_point_card_id)
        click(screen, R.id.tv_point_card_recharge)
        assertEquals("请输入点卡卡号", toast())
        for (wrong in listOf(card.drop(1), card.take(15) + "-", card.take(15) + "卡")) {
            // Clearing the field and clicking first puts up the empty-input toast. Without it, the
            // identical message left from the previous round would pass the check even if the
            // wrong value raised no toast.
            input.setText("")
            click(screen, R.id.tv_point_card_recharge)
            input.setText(wrong)
            click(screen, R.id.tv_point_card_recharge)
            // The wrong value is the assertion message, so a failure names the case.
            assertEquals(wrong, "您输入点卡卡号有误，请查证后输入！", toast())
        }
        // A fresh card is well-formed but was never added. The server refuses it with code 1002,
        // its reason reaches the toast, and no points are credited.
        input.setText(newCard())
        click(screen, R.id.tv_point_card_recharge)
        waitUntil { toasted("1002点卡不存在或已使用") }
        assertEquals(0, backend.user(user)!!.points.toInt())
        // After the failures, the real card still redeems, taking the balance from 0 to 50.
        input.setText(card)
        click(screen, R.id.tv_point_card_recharge)
        waitUntil { text(screen, R.id.tv_point_card_balance) == "剩余点数：50" }
    }

    // ---- ZFBTXActivity ----

    @Test
    fun withdrawShowsTheRewardAndSendsTheWithdrawal() {
        logIn()
        // The reward is passed as a decimal string, and the screen shows it unchanged followed by
        // the currency unit.
        backend.addReward(user, "25.50")
        val screen = openWithdraw()
        waitUntil { text(screen, R.id.tv_can_reward_amount) == "25.50 元" }
        screen.findViewById<EditText>(R.id.et_zfb_account).setText("alice@pay.test")
        // 25.50 minus 20.5 leaves 5.00 on the server, and the assertion at the end checks that.
        screen.findViewById<EditText>(R.id.et_tixian_amount).setText("20.5")
        click(screen, R.id.btn_tixian)
        waitUntil { screen.isFinishing }
        // The screen finishes with result code 101 for the screen that started it.
        assertEquals(101, shadowOf(screen).resultCode)
        assertTrue(toasted("提现发起成功，请等待到账"))
        val w = backend.withdrawals(user).single()
        // The amount's toPlainString keeps the entered scale, so "20.5" comes back as "20.5" and
        // not "20.50".
        assertEquals("20.5", w.amount.toPlainString())
        assertEquals("alice@pay.test", w.payAccount)
        assertEquals("5.00", backend.user(user)!!.reward.toPlainString())
    }

    @Test
    fun withdrawChecksAccountAmountAndBalanceAndShowsTheServersRefusal() {
        logIn()
        backend.addReward(user, "10")
        val screen = openWithdraw()
        waitUntil { text(screen, R.id.tv_can_reward_amount) == "10 元" }
        val account = screen.findViewById<EditText>(R.id.et_zfb_account)
        val amount = screen.findViewById<EditText>(R.id.et_tixian_amount)
        // Each case is an account, an amount and the expected toast. "ab" fails the account check
        // while its amount 5 is fine. 0.5, "05" and "5." fail the amount format, and 10.5 exceeds
        // the 10 shown.
        for ((acc, sum, says) in listOf(
            Triple("ab", "5", "请输入有效的支付宝账号"), Triple("alice@pay.test", "0.5", "请输入有效的金额"),
            Triple("alice@pay.test", "05", "请输入有效的金额"), Triple("alice@pay.test", "5.", "请输入有效的金额"),
            Triple("alice@pay.test", "10.5", "已超过可提现金额"),
        )) {
            account.setText(acc); amount.setText(sum)
            click(screen, R.id.btn_tixian)
            // The message "$acc/$sum" names the case that failed.
            assertEquals("$acc/$sum", says, toast())
        }
        // The balance drops on the server after it was shown: the withdrawal is refused there.
        backend.addReward(user, "-8")
        amount.setText("5")
        click(screen, R.id.btn_tixian)
        waitUntil { toasted("提现失败:已超过可提现金额") }
        assertFalse(screen.isFinishing)
        assertTrue(backend.withdrawals(user).isEmpty())
    }

    @Test
    fun aBalanceFetchFailingOnWithdrawSaysSoOnceAndItsRetryOnlyFetchesTheBalance() {
        logIn()
        backend.addReward(user, "10")
        val screen = openWithdraw()
        val balance = screen.findViewById<TextView>(R.id.tv_can_reward_amount)
        waitUntil { balance.text.toString() == "10 元" }
        screen.findViewById<EditText>(R.id.et_zfb_account).setText("alice@pay.test")
        screen.findViewById<EditText>(R.id.et_tixian_amount).setText("5")
        // The working host is kept so it can be restored after the failure.
        val host = mmkv.decodeString("current_host")
        // Withdrawing fetches the balance again first. Pointing current_host at a dead host makes
        // that fetch fail.
        mmkv.encode("current_host", deadHost())
        click(screen, R.id.btn_tixian)
        waitUntil { toasted("获取可提现金额失败，请检查网络") }
        // After another 300 ms, the failure toast has still been shown only once.
        idle(300)
        assertEquals(1, toasts("获取可提现金额失败，请检查网络"))
        mmkv.encode("current_host", host)
        // With the host restored, tapping the balance text retries the fetch. The text stops being
        // clickable once the retry is under way.
        balance.performClick()
        waitUntil { !balance.isClickable }
        // The extra 500 ms and idle give any withdrawal time to go out. None does: the screen
        // stays open and the backend records nothing.
        Thread.sleep(500); idle()
        assertFalse(screen.isFinishing)
        assertTrue(backend.withdrawals(user).isEmpty())
    }

    @Test
    fun withdrawWithoutABalanceOffersRetryAndSendsNothing() {
        logIn()
        backend.addReward(user, "10")
        // An expired session makes the first balance fetch fail. The balance field then shows the
        // retry label.
        backend.expireSession(user)
        val screen = openWithdraw()
        waitUntil { text(screen, R.id.tv_can_reward_amount) == "重试" }
        assertTrue(toasted("获取可提现金额失败，请重试"))
        screen.findViewById<EditText>(R.id.et_zfb_account).setText("alice@pay.test")
        screen.findViewById<EditText>(R.id.et_tixian_amount).setText("5")
        click(screen, R.id.btn_tixian)
        // With no balance known, the withdraw click is refused locally and nothing is sent.
        assertEquals("未能获取到可提现金额，请重试", toast())
        assertTrue(backend.withdrawals(user).isEmpty())
    }

    // ---- SettingActivity, ProxyModeActivity ----

    @Test
    fun olderSettingsShowTheModeOpenTheirScreensAndProxyModeSavesAndBroadcastsIt() {
        mmkv.encode("global_model", true)
        // setup() takes the settings screen through create, start and resume. ctl is kept so it
        // can be paused and resumed later.
        val ctl = Robolectric.buildActivity(SettingActivity::class.java).setup()
        val settings = ctl.get()
        assertEquals(str(R.string.GlobalMode), text(settings, R.id.tv_proxy_model))
        click(settings, R.id.ll_change_psw); opened(settings, ChangePwdActivity::class.java)
        click(settings, R.id.llInstallApplication); opened(settings, InstallApplicationActivity::class.java)
        click(settings, R.id.ll_yszc)
        // Both agreement rows open one screen, and only the "agreement" extra differs.
        assertEquals("privacy_agreement", opened(settings, AgreementAndPrivacyActivity::class.java).getStringExtra("agreement"))
        click(settings, R.id.ll_fwtk)
        assertEquals("user_agreement", opened(settings, AgreementAndPrivacyActivity::class.java).getStringExtra("agreement"))
        click(settings, R.id.ll_proxy_mode)
        // The intent the row started is shown as a real ProxyModeActivity, which first marks the
        // stored Global mode as selected.
        val mode = show(ProxyModeActivity::class.java, opened(settings, ProxyModeActivity::class.java))
        assertTrue(mode.findViewById<View>(R.id.radio_but_global).isSelected)
        // Picking the PAC row stores false, returns RESULT_OK, finishes, and broadcasts the mode
        // limited to this app's package.
        click(mode, R.id.ll_pac_mode)
        assertFalse(mmkv.decodeBool("global_model", true))
        assertEquals(Activity.RESULT_OK, shadowOf(mode).resultCode)
        assertTrue(mode.isFinishing)
        val sent = shadowOf(app).broadcastIntents.last { it.action == Intents.ACTION_Glo_Mode }
        assertEquals(false, sent.getBooleanExtra("mode", true))
        assertEquals(app.packageName, sent.`package`)
        // Pausing and resuming makes the settings screen read the mode label again from storage.
        ctl.pause().resume()
        assertEquals(str(R.string.RoutingMode), text(settings, R.id.tv_proxy_model))
        // A fresh ProxyModeActivity checks the reverse switch. Each decodeBool default is the
        // opposite of the expected value, so a key that was not written fails.
        val again = show(ProxyModeActivity::class.java)
        click(again, R.id.radio_but_global)
        assertTrue(mmkv.decodeBool("global_model", false))
        assertEquals(true, shadowOf(app).broadcastIntents.last { it.action == Intents.ACTION_Glo_Mode }.getBooleanExtra("mode", false))
    }

    @Test
    fun proxyModeSetsTheEnginesPerAppModeAndOpensTheAppChooser() {
        val mode = show(ProxyModeActivity::class.java)
        // This row opens a popup window, and LLChoose in it selects the mode that allows only the
        // chosen apps.
        click(mode, R.id.llApplicationMode)
        val popup = shadowOf(app).latestPopupWindow!!.contentView
        popup.findViewById<View>(R.id.LLChoose).performClick()
        assertEquals("ChooseApp", mmkv.decodeString("ApplicationMode"))
        assertEquals(str(R.string.allow_selected_apps), text(mode, R.id.TVApplicationModeTxt))
        // The same choice is written to the engine's ServiceStore as AcceptSelected, next to the
        // MMKV key and the label.
        assertEquals("AcceptSelected", ServiceStore(app).accessControlMode.name)
        click(mode, R.id.llControlApplication); opened(mode, InstallApplicationActivity::class.java)
    }

    @Test
    fun olderRepairReimportsTheSubscriptionAndDoesNothingWithoutOne() {
        // before the engine's profile service is bound, the repair ends with the timeout message
        UIMainActivity.profileBinder = null
        // With no profile service bound, the repair ends with the timeout toast and dismisses its
        // progress dialog.
        UIMainActivity.subUrl = "${backend.baseUrl}sub/none"
        val early = show(SettingActivity::class.java)
        click(early, R.id.ll_chushihua)
        waitUntil { toasted(str(R.string.FixTimeout)) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        openMain(profile = true)
        // The subscription URL set by openMain is kept so it can be restored after the
        // no-subscription case.
        val sub = UIMainActivity.subUrl!!
        // A second Url profile named "left-over" gives the repair something to remove.
        runBlocking { UIMainActivity.profileBinder!!.create(Profile.Type.Url, "left-over") }
        val settings = show(SettingActivity::class.java)
        // Without a subscription URL, the repair shows no dialog and leaves both profiles alone.
        UIMainActivity.subUrl = null
        click(settings, R.id.ll_chushihua)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertEquals(2, profiles.size)
        UIMainActivity.subUrl = sub
        click(settings, R.id.ll_chushihua)
        waitUntil { toasted(str(R.string.RepairCompletedInit)) }
        // With the URL restored, the repair leaves a single profile named clash_config, whose
        // source is that URL.
        assertEquals(listOf("clash_config"), profiles.map { it.name })
        assertEquals(sub, profiles.single().source)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    // ---- AppCrashedActivity, crash-log upload ----

    @Test
    fun crashOpensTheCrashScreenAndOlderSettingsUploadsTheLogThenDeletesIt() {
        // Registering an external dir lets getExternalFilesDir return a directory for the crash
        // log.
        ShadowEnvironment.addExternalDir("sdcard")
        logIn()
        // Calling the default handler directly acts as a crash. It starts the crash screen and
        // writes one file under CrashLog.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("older crash 7"))
        val crashed = shadowOf(app).nextStartedActivity
        assertEquals(AppCrashedActivity::class.java.name, crashed.component!!.className)
        assertFalse(show(AppCrashedActivity::class.java, crashed).isFinishing)
        val file = app.getExternalFilesDir("CrashLog")!!.listFiles()!!.single()
        val bytes = file.readBytes()
        // The log upload is allowed only once all-files access is granted.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        val settings = show(SettingActivity::class.java)
        click(settings, R.id.llUpErrorLog)
        waitUntil { toasted(str(R.string.LogUploadedSuccessfully)) }
        val key = backend.uploadedKeys().single()
        // The upload key is the user name, an underscore, 14 digits and .txt. Regex.escape makes
        // any special characters in the user name match literally.
        assertTrue(key, Regex("galdalio/app/errlog/${Regex.escape(user)}_\\d{14}\\.txt").matches(key))
        assertArrayEquals(bytes, backend.uploaded(key))
        // After the upload, the log file is deleted, so a second tap finds no logs.
        assertFalse(file.exists())
        click(settings, R.id.llUpErrorLog)
        assertEquals(str(R.string.NoErrorLogs), toast())
    }

    // ---- WFChangeNodeActivity ----

    @Test
    fun olderNodeListShowsTheImportedNodesAndPickingOneReturnsIt() {
        openMain(profile = true)
        signIn()
        // vpn_is_runing false tells the screen the VPN is off.
        val screen = show(WFChangeNodeActivity::class.java, Intent().putExtra("vpn_is_runing", false))
        // The list holds one auto-select entry before the profile's nodes, so it is one longer
        // than nodeNames.
        waitUntil { screen.nodeListAdapter.data.size == nodeNames.size + 1 }
        assertEquals(listOf("自动选择") + nodeNames, screen.nodeListAdapter.data.map { it.name })
        assertEquals(UIMainActivity.subUrl, mmkv.decodeString("PROFILE_SUB_URL"))
        click(screen, R.id.tv_more)
        // While the VPN is off, the speed test button only shows a toast.
        assertEquals("请先开启加速后,再进行测试.", toast())
        speedTestEndsWhileTheEngineHasNoGroups(screen.findViewById(R.id.tv_more))
        assertEquals(listOf("自动选择") + nodeNames, screen.nodeListAdapter.data.map { it.name })
        val rv = screen.findViewById<RecyclerView>(R.id.rv_node_list)
        // The RecyclerView needs a layout pass before it has view holders to click.
        layout(rv)
        // Position 2 is nodeNames[1], because position 0 is the auto-select entry.
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitUntil { screen.isFinishing }
        assertEquals(nodeNames[1], mmkv.decodeString("node_select_name_key"))
        // The chosen node is stored and also returned with result code 3 and the select_node_name
        // extra.
        assertEquals(3, shadowOf(screen).resultCode)
        assertEquals(nodeNames[1], shadowOf(screen).resultIntent.getStringExtra("select_node_name"))
    }

    // ---- MainActivity (engine test screen) on the imported profile ----

    @Test
    fun engineTestScreenTogglesTheVpnAndSwitchesModes() {
        openMain(profile = true)
        signIn()
        val screen = show(MainActivity::class.java)
        val consent = Intent("android.net.vpn.PREPARE_TEST")
        // A non-null prepare result makes start_v launch that consent intent instead of starting
        // the service.
        ShadowVpnService.setPrepareResult(consent)
        click(screen, R.id.start_v)
        waitUntil { shadowOf(screen).peekNextStartedActivityForResult()?.intent?.action == consent.action }
        ShadowVpnService.setPrepareResult(null)
        // Clearing the prepare result and delivering RESULT_OK lets the screen go on and start
        // ClashVpnService.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { shadowOf(app).peekNextStartedService()?.component?.className == ClashVpnService::class.java.name }
        // Robolectric records started services without running them, so the test builds the
        // service from the recorded intent and runs its start command.
        vpn = Robolectric.buildService(ClashVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { Remote.broadcasts.clashRunning }
        val engine = ClashManager(app)
        click(screen, R.id.setmode_globa)
        // In Global mode, the GLOBAL group's selection moves to the node "日本|中转".
        waitUntil { runBlocking { engine.queryProxyGroup("GLOBAL", ProxySort.Default)?.now } == "日本|中转" }
        assertEquals(TunnelState.Mode.Global, runBlocking { engine.queryTunnelState().mode })
        click(screen, R.id.setmode_auto)
        waitUntil { runBlocking { engine.queryTunnelState().mode } == TunnelState.Mode.Rule }
        // The two query buttons are only clicked, and nothing is asserted about what they produce.
        click(screen, R.id.query_node); click(screen, R.id.query_mode)
        click(screen, R.id.start_v)
        // A second start_v stops the service. The sequence drains stopped services until
        // ClashVpnService is among them.
        waitUntil { generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == ClashVpnService::class.java.name } }
    }

    // ---- DialogAppVersion and the home promotion, started by the main screen ----

    @Test
    fun newerVersionIsOfferedAtStartAndDownloadedForInstall() {
        // The random UUID makes the bytes unique, so the byte check at the end shows that the file
        // came from this release.
        val apk = "stand-in apk 1037 ${UUID.randomUUID()}".toByteArray()
        // With true, the dialog hides its cancel button, so this update cannot be declined.
        backend.release(1037, "修复若干问题", true, apk)
        openMain(profile = true)
        waitUntil { shown<DialogAppVersion>() != null }
        val dialog = shown<DialogAppVersion>()!!
        val root = dialog.window!!.decorView
        assertEquals("修复若干问题", root.findViewById<TextView>(R.id.tv_notice_content).text.toString())
        assertEquals(View.GONE, root.findViewById<View>(R.id.tv_cancel).visibility)
        assertNull(shown<ActivityLinkDialog>())
        root.findViewById<View>(R.id.tv_sure).performClick()
        // Confirming shows the download progress row.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.down_pb_ll).visibility)
        waitUntil { started(main)?.action == Intent.ACTION_VIEW }
        val install = started(main)!!
        assertEquals("application/vnd.android.package-archive", install.type)
        // The download is saved as app-<version>.apk in the Downloads files dir and handed to the
        // installer with the package-archive MIME type.
        assertEquals("app-1037.apk", install.data!!.lastPathSegment)
        assertArrayEquals(apk, File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-1037.apk").readBytes())
    }

    @Test
    fun optionalUpdateCanBeDeclinedAndAHomePromotionOpensThePromotions() {
        // With false, the release can be declined. The promotion is placed at "HOME", so it shows
        // when the main screen starts.
        backend.release(1037, "新功能", false, ByteArray(4))
        backend.addPromotion("首页活动", "开屏推荐", backend.baseUrl + "home", "HOME")
        openMain(profile = true)
        waitUntil { shown<DialogAppVersion>() != null && shown<ActivityLinkDialog>() != null }
        val update = shown<DialogAppVersion>()!!
        // Cancelling closes only the update dialog, and the promotion stays up.
        update.window!!.decorView.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(update.isShowing)
        val promo = shown<ActivityLinkDialog>()!!
        assertTrue(visibleTexts(promo.window!!.decorView).contains("首页活动"))
        // tvReceive closes the promotion and opens the promotions screen.
        promo.window!!.decorView.findViewById<View>(R.id.tvReceive).performClick()
        assertFalse(promo.isShowing)
        opened(main, ActivityActivity::class.java)
    }

    // ---- the pay-type pickers (nothing in the app constructs them) ----

    @Test
    fun payTypePickersReportTheChosenChannelCode() {
        val host = show(SettingActivity::class.java)
        // Both pickers share these eight ids. Each id maps to one channel code, and two of them,
        // iv_bilai_zfb and iv_bilai_jd, both report "8".
        val ids = listOf(R.id.rb_alipay, R.id.rb_wxpay, R.id.rb_alipay_app, R.id.rb_typay, R.id.iv_bilai_zfb, R.id.iv_bilai_wx, R.id.iv_bilai_jd, R.id.ll_bilai_url)
        val codes = mutableListOf<String>()
        // The listener collects every code the picker reports, in click order.
        val a = DialogPayTypeChoose(host as Activity).apply {
            onPayTypeCheckedListener = object : DialogPayTypeChoose.OnPayTypeCheckedListener {
                override fun onPayTypeChecked(payType: String) { codes += payType }
            }
            show()
        }
        ids.forEach { a.findViewById<View>(it).performClick() }
        assertEquals(listOf("1", "2", "6", "7", "8", "9", "8", "11"), codes)
        codes.clear()
        val b = DialogSelectServerChoose(host as Activity).apply {
            onPayTypeCheckedListener = object : DialogSelectServerChoose.OnPayTypeCheckedListener {
                override fun onPayTypeChecked(payType: String) { codes += payType }
            }
            show()
        }
        // The second picker is checked with the same ids and must report the same codes.
        ids.forEach { b.findViewById<View>(it).performClick() }
        assertEquals(listOf("1", "2", "6", "7", "8", "9", "8", "11"), codes)
    }
}
