package com.galdalio.clash

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.ConnectionModeActivity
import com.galdalio.clash.act.InstallApplicationActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MemberRechargeActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.fragment.recharge.BackupRechargeActivity
import com.galdalio.clash.fragment.setting.SettingFragment
import com.galdalio.clash.service.ConnectionService
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.view.dialog.SingSuccessViewDialog
import com.galdalio.clash.webview.BZYWebViewKeFu
import com.afollestad.materialdialogs.MaterialDialog
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.ProxySort
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashVpnService
import com.pelvarel.vpn.service.model.AccessControlMode
import com.pelvarel.vpn.service.store.ServiceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Locale

/** Jobs of the Home tab (HomeFragment in UIMainActivity) and the screens it opens. */
class HomeTabTest : AppTest() {
    /**
     * Every service start read so far, oldest first. Robolectric hands out each start only once,
     * so the starts are kept here for later lookups.
     */
    private val services = mutableListOf<Intent>()
    /**
     * The first fragment of the main screen; it is only valid after openMain has set main.
     */
    private val home get() = main.fragments[0] as HomeFragment

    // ---- helpers ----
    private fun <T : View> homeView(id: Int): T = home.requireView().findViewById(id)
    /**
     * Clicks a view of the Home tab. The fragment's view must exist, or requireView throws.
     */
    private fun click(id: Int) = homeView<View>(id).performClick()

    /**
     * Moves every service start still queued into services, then returns the latest one whose
     * component is cls. Repeated calls therefore still find a start that an earlier call already
     * drained.
     */
    private fun startedService(cls: Class<*>): Intent? {
        // The loop ends when nextStartedService returns null, which makes the elvis run break.
        while (true) services += shadowOf(app).nextStartedService ?: break
        return services.lastOrNull { it.component?.className == cls.name }
    }

    /** Connects with VPN consent already given and runs the VPN service the app asked for. */
    private fun connect() {
        // With no prepare intent, VpnService.prepare reports consent as already given, so the app
        // starts the service straight away.
        ShadowVpnService.setPrepareResult(null)
        // The service start comes from the app's own threads, so the wait below polls instead of
        // asserting at once.
        click(R.id.acceleratedStartup)
        waitUntil { startedService(ClashVpnService::class.java) != null }
        runVpn()
    }

    /**
     * Creates the VPN service from the app's latest start of it and delivers that start with flags
     * 0 and start id 1. The controller is kept in vpn so tearDown destroys this service rather
     * than a fresh one.
     */
    private fun runVpn() {
        // This fails with a null intent if the app never asked for the VPN service, so connect
        // waits for that start first.
        vpn = Robolectric.buildService(ClashVpnService::class.java, startedService(ClashVpnService::class.java)).create().startCommand(0, 1)
        // The app keeps the record's id (connectId) when the reply to connection/add arrives.
        waitUntil { HomeFragment.clashRunning && app.getSharedPreferences("mmkv_default", 0).contains("connectId") }
    }

    /**
     * Lays the list out so rows are bound. It then clicks the row at position, or, when id is
     * given, the child view with that id inside the row.
     */
    private fun clickRow(rv: RecyclerView, position: Int, id: Int = View.NO_ID) {
        layout(rv)
        // The holder is null if position lies beyond the rows that fit in the layout height, which
        // is 4000 px by default.
        val item = rv.findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == View.NO_ID) item else item.findViewById(id)).performClick()
    }

    /**
     * Row names in adapter order. The adapter's first row is fixed, so index 0 is never a seed
     * node.
     */
    private fun nodeRows(node: ChangeNodeActivity) = node.nodeListAdapter.data.map { it.name }

    @Test
    fun expiryIsShownAndRefreshedFromTheServerThenConnectRuns() {
        openMain()
        val tv = homeView<TextView>(R.id.tvExpirationTime)
        val expired = str(R.string.AccountExpired)
        assertEquals(expired, tv.text.toString())
        // The job under test is the expiry display: the server's expiry is the input.
        val until = System.currentTimeMillis() + 5 * 86_400_000L
        // The refresh only shows a change if the backend now reports an expiry in the future. Five
        // days ahead keeps the account valid for the whole test.
        backend.setVipExpire(user, until)
        click(R.id.refresh_expire_iv)
        waitUntil { tv.text.toString() != expired }
        // The shown time is accepted in either of these two formats.
        val shown = listOf(SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH).format(until), SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(until))
        assertTrue(tv.text.toString() in shown)
        // the subscription refused at start is fetched again, so the engine has nodes to run
        waitUntil { ServiceStore(app).nodes != null }
        connect()
    }

    @Test
    fun expiredAccountCanNeitherConnectNorPickANodeAndIsOfferedRecharge() {
        openMain()
        click(R.id.acceleratedStartup)
        // The account has expired, so the connect tap shows a dialog instead of starting anything.
        val first = shown<MaterialDialog>()!!
        assertTrue(first.isShowing)
        click(R.id.llLine)
        // The node tap opens a second dialog instance; the check is against the first one, so a
        // reused dialog would fail.
        assertTrue(shown<MaterialDialog>()!! !== first && shown<MaterialDialog>()!!.isShowing)
        // Moves the looper clock 2 s forward, so delayed posts would already have started a
        // service or a screen if the refusal did not hold.
        idle(2000)
        assertNull(startedService(ClashVpnService::class.java))
        assertNull(started(main))
        // The backend never received a connection request for this user.
        assertTrue(backend.connections(user).isEmpty())
        shown<MaterialDialog>()!!.findViewById<View>(R.id.tv_pay_finish).performClick()
        opened(main, BackupRechargeActivity::class.java)
    }

    @Test
    fun getVipOpensTheRechargeScreen() {
        openMain()
        click(R.id.clMember)
        opened(main, BackupRechargeActivity::class.java)
    }

    @Test
    fun connectAsksVpnConsentStartsTheUsersProfileAndRecordsTheConnection() {
        openMain()
        signIn()
        // Any intent works as the consent screen; only its action is compared below.
        val consent = Intent("android.net.vpn.PREPARE_TEST")
        ShadowVpnService.setPrepareResult(consent)
        click(R.id.acceleratedStartup)
        // The app starts the consent screen for a result; peek leaves it queued for receiveResult
        // below.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult()?.intent?.action == consent.action }
        // No service may start until the user answers the consent screen.
        assertNull(startedService(ClashVpnService::class.java))
        ShadowVpnService.setPrepareResult(null)
        // Handing RESULT_OK back to the consent request plays the user accepting. Consent is
        // cleared first, so the app's next prepare call finds it granted.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { startedService(ClashVpnService::class.java) != null }
        runVpn()
        // the heartbeat runs now; starting it again keeps it running
        ViewModelProvider(main)[MainAtyVM::class.java].startHeartBeat()
        assertTrue(homeView<View>(R.id.acceleratedStartup).isSelected)
        assertEquals(str(R.string.AccelerateSuccess), toast())
        val active = runBlocking { UIMainActivity.profileBinder!!.queryActive() }!!
        // The active profile's source is the backend's subscription URL built from the user's
        // subToken.
        assertEquals("${backend.baseUrl}sub/${backend.user(user)!!.subToken}", active.source)
        assertEquals(active.uuid.toString(), UIMainActivity.newUuid)
        val record = backend.connections(user).single()
        // The id the app keeps must be the id of the backend's only connection record.
        assertEquals(record.id, app.getSharedPreferences("mmkv_default", 0).getInt("connectId", -1))
        // ConnectionService pings the fragment, which reports connection/update.
        val ping = startedService(ConnectionService::class.java)!!
        Robolectric.buildService(ConnectionService::class.java, ping).create().startCommand(0, 1)
        // Moves the clock one ping interval forward, so exactly one ping reaches the fragment and
        // one connection/update follows.
        idle(ConnectionService.PING_INTERVAL)
        waitUntil { record.updates == 1 }
        assertFalse(record.closed)
    }

    @Test
    fun logOutWhileConnectedStopsTheVpnAndClosesTheRecord() {
        openMain()
        signIn()
        connect()
        val record = backend.connections(user).single()
        (main.fragments[1] as SettingFragment).requireView().findViewById<View>(R.id.clExit).performClick()
        // The VPN service is asked to stop at once. Closing the record goes through the network,
        // so the test waits for it.
        assertEquals(ClashVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        waitUntil { record.closed }
        opened(main, LoginActivity::class.java)
    }

    @Test
    fun disconnectNeedsConfirmationThenClosesTheConnectionRecord() {
        openMain()
        signIn()
        connect()
        val record = backend.connections(user).single()
        click(R.id.acceleratedStartup)
        // Cancel must leave the engine running and stop no service.
        shown<RxDialogSureCancel>()!!.findViewById<View>(R.id.tv_cancel).performClick()
        assertTrue(HomeFragment.clashRunning)
        assertNull(shadowOf(app).nextStoppedService)
        click(R.id.acceleratedStartup)
        shown<RxDialogSureCancel>()!!.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals(ClashVpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The test destroys the service itself and clears vpn, so tearDown builds a fresh one
        // instead of destroying this one twice.
        vpn!!.destroy()
        vpn = null
        waitUntil { !HomeFragment.clashRunning && record.closed }
        assertFalse(homeView<View>(R.id.acceleratedStartup).isSelected)
        // Reads stopped services until none is left and looks for ConnectionService among them.
        // Stops read in an earlier round of the wait are not seen again.
        waitUntil { generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == ConnectionService::class.java.name } }
    }

    @Test
    fun nodeListShowsCacheThenEngineListAndReturnsThePickedNode() {
        openMain()
        signIn()
        ShadowVpnService.setPrepareResult(null)
        // The node cache is a JSON list of JSON strings, each one an object with a name.
        mmkv.encode("NODE_All_ITEM_NAME_KEY", Gson().toJson(listOf(Gson().toJson(mapOf("name" to "cached-node")))))
        click(R.id.llLine)
        assertEquals(UIMainActivity.newUuid, started(main)!!.getStringExtra("current_node"))
        val intent = started(main)!!
        // Only onCreate runs here, so the list shows the cache before the engine answers: the
        // fixed first row, then cached-node.
        val controller = Robolectric.buildActivity(ChangeNodeActivity::class.java, intent).create()
        val node = controller.get()
        assertEquals(listOf("自动选择", "cached-node"), nodeRows(node))
        controller.start().resume().visible()
        // Once resumed, the engine's list replaces the cache: the fixed first row, then every seed
        // node in seed order.
        waitUntil { nodeRows(node) == listOf("自动选择") + nodeNames }
        assertEquals(UIMainActivity.subUrl, mmkv.decodeString("PROFILE_SUB_URL"))
        // pull to refresh asks the engine again
        mmkv.removeValueForKey("NODE_All_ITEM_NAME_KEY")
        val swipe = node.findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
        // SwipeRefreshLayout keeps its listener in a private field. It is read by reflection so
        // the refresh runs without a drag gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The cache was removed above, so it contains nodeNames[2] only once the engine's answer
        // has been written back.
        waitUntil { mmkv.decodeString("NODE_All_ITEM_NAME_KEY", "")!!.contains(nodeNames[2]) }
        // Position 2 skips the fixed first row and nodeNames[0]. With rows [first, n0, n1, ...] it
        // picks n1.
        clickRow(node.findViewById(R.id.rv_node_list), 2)
        waitUntil { node.isFinishing }
        val result = shadowOf(node).resultIntent
        // The activity finishes with result code 3; the same code is handed back to main below.
        assertEquals(3, shadowOf(node).resultCode)
        assertEquals(nodeNames[1], result.getStringExtra("select_node_name"))
        assertEquals(nodeNames[1], mmkv.decodeString("node_select_name_key"))
        // the VPN was up when the list opened and is down now: picking a node connects, once
        shadowOf(main).receiveResult(intent, 3, Intent(result).putExtra("vpn_is_runing", true))
        waitUntil { homeView<TextView>(R.id.nodeNameTv).text.toString() == nodeNames[1] }
        waitUntil { startedService(ClashVpnService::class.java) != null }
        // Gives a second start time to appear. The start after this call drains it, so the count
        // covers every start up to now.
        Thread.sleep(1000); idle()
        startedService(ClashVpnService::class.java)
        assertEquals(1, services.count { it.component?.className == ClashVpnService::class.java.name })
    }

    @Test
    fun speedTestOnlyWhileConnectedAndMeasuresEachNode() {
        openMain()
        signIn()
        click(R.id.llLine)
        var node = next(main, ChangeNodeActivity::class.java)
        // The list is complete when it has every seed node plus the fixed first row.
        waitUntil { nodeRows(node).size == nodeNames.size + 1 }
        node.findViewById<View>(R.id.tv_more).performClick()
        // Before any connection, the tap only shows this toast and starts no test.
        assertEquals("请先开启加速后,再进行测试.", toast())
        speedTestEndsWhileTheEngineHasNoGroups(node.findViewById(R.id.tv_more))
        node.finish()
        connect()
        val port = seed.getAsJsonArray("nodes")[0].asJsonObject["port"].asInt
        // Only the first node's port gets a listener on loopback. The speed test can reach that
        // node, and the other nodes end with delay 65535, which the wait below expects.
        ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress()).use {
            click(R.id.llLine)
            node = next(main, ChangeNodeActivity::class.java)
            waitUntil { nodeRows(node).size == nodeNames.size + 1 }
            node.findViewById<View>(R.id.tv_more).performClick()
            // Up to 30 s, since every unreachable node must run into the test's timeout.
            waitUntil(30) { node.nodeListAdapter.data.filter { it.name in nodeNames.drop(1) }.all { it.delay == 65535 } }
        }
        // The reachable node's measured delay lies between 1 and 60.
        assertTrue(node.nodeListAdapter.data.first { it.name == nodeNames[0] }.delay in 1..60)
        // a node that timed out keeps its delay and its icon when its row is bound again
        val rv = node.findViewById<RecyclerView>(R.id.rv_node_list)
        val slow = node.nodeListAdapter.data.indexOfFirst { it.name == nodeNames[1] }
        // Runs pending posts, lays the list out, and returns the resource id that the slow row's
        // wifi icon was created from.
        fun icon(): Int { idle(); layout(rv); return shadowOf(rv.findViewHolderForAdapterPosition(slow)!!.itemView.findViewById<ImageView>(R.id.ivWifi).drawable).createdFromResId }
        assertEquals(R.drawable.ic_wifi_generally, icon())
        // Rebinding every row must not reset the slow row's icon or delay.
        node.nodeListAdapter.notifyDataSetChanged()
        assertEquals(R.drawable.ic_wifi_generally, icon())
        assertEquals(65535, node.nodeListAdapter.data[slow].delay)
    }

    @Test
    fun globalModePinsTheSavedNodeThroughTheEngineAndRuleModeReturns() {
        openMain()
        signIn()
        connect()
        // the mode check that runs on connect (Smart, no saved node yet) is over after its one-second wait
        Thread.sleep(1500)
        // The saved node is set only now, so the connect-time check cannot have used it.
        mmkv.encode("node_select_name_key", nodeNames[2])
        click(R.id.llIntelligentMode)
        val intent = started(main)!!
        var mode = next(main, ConnectionModeActivity::class.java)
        mode.findViewById<View>(R.id.clApplicationMode).performClick()
        // A connection is up, so the per-app option only shows this toast and opens no popup.
        assertEquals("请关闭加速后再选择.", toast())
        assertNull(shadowOf(app).latestPopupWindow)
        mode.findViewById<View>(R.id.clGlobalMode).performClick()
        // The mode screen sets its result and the global flag in MMKV before main receives the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(mode).resultCode)
        assertTrue(mmkv.decodeBool("global_model", false))
        waitUntil { HomeFragment.isGlo }
        // main only updates the Home tab once it receives the mode screen's result.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        waitUntil { homeView<TextView>(R.id.tv_proxy_model).text.toString() == str(R.string.GlobalMode) }
        val clash = UIMainActivity.clashBinder!!
        // Up to 30 s for the engine to switch the GLOBAL group to the saved node.
        waitUntil(30) { runBlocking { clash.queryProxyGroup("GLOBAL", ProxySort.Default)?.now } == nodeNames[2] }
        assertEquals(TunnelState.Mode.Global, runBlocking { clash.queryOverride(Clash.OverrideSlot.Session).mode })

        click(R.id.llIntelligentMode)
        val again = started(main)!!
        mode = next(main, ConnectionModeActivity::class.java)
        mode.findViewById<View>(R.id.cardIntelligentModeSelect).performClick()
        assertFalse(mmkv.decodeBool("global_model", true))
        waitUntil { !HomeFragment.isGlo }
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, null)
        assertEquals(str(R.string.IntelligentMode), homeView<TextView>(R.id.tv_proxy_model).text.toString())
        // Smart: the engine is back in Rule with the saved node in the first group
        val group = seed.getAsJsonArray("groups")[0].asJsonObject["name"].asString
        // The first group is the one named first in the seed's groups.
        waitUntil { runBlocking { clash.queryProxyGroup(group, ProxySort.Default)?.now } == nodeNames[2] }
        assertEquals(TunnelState.Mode.Rule, runBlocking { clash.queryOverride(Clash.OverrideSlot.Session).mode })
    }

    @Test
    fun globalModeWithNoSavedNodeSwitchesTheEngineToGlobal() {
        openMain()
        signIn()
        connect()
        click(R.id.llIntelligentMode)
        val intent = started(main)!!
        next(main, ConnectionModeActivity::class.java).findViewById<View>(R.id.clGlobalMode).performClick()
        waitUntil { HomeFragment.isGlo }
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        val clash = UIMainActivity.clashBinder!!
        waitUntil { runBlocking { clash.queryOverride(Clash.OverrideSlot.Session).mode } == TunnelState.Mode.Global }
    }

    @Test
    fun perAppModeIsChosenWhileDisconnectedAndStoredInTheEngine() {
        openMain()
        click(R.id.llIntelligentMode)
        val mode = next(main, ConnectionModeActivity::class.java)
        mode.findViewById<View>(R.id.clApplicationMode).performClick()
        // The per-app choice is made in the app's latest popup window.
        val popup = shadowOf(app).latestPopupWindow!!
        popup.contentView.findViewById<View>(R.id.LLChoose).performClick()
        // The per-app mode is stored in two places: the engine's store and MMKV.
        assertEquals(AccessControlMode.AcceptSelected, ServiceStore(app).accessControlMode)
        assertEquals("ChooseApp", mmkv.decodeString("ApplicationMode"))
        assertEquals(str(R.string.allow_selected_apps), mode.findViewById<TextView>(R.id.tbApplicationMode).text.toString())
        mode.findViewById<View>(R.id.clAccessControlApplication).performClick()
        opened(mode, InstallApplicationActivity::class.java)
    }

    @Test
    fun perAppProxyListTogglesAndSelectsAllOrNoneIntoTheEngineStore() {
        val labels = listOf("Alpha Maps", "Beta Mail")
        labels.forEachIndexed { i, label ->
            val pkg = "org.test.app$i"
            // the second app runs its launcher activity in a process of its own name
            val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; processName = if (i == 0) pkg else "$pkg:ui" }
            // Installs a package for each label; the matching resolve info below makes the app
            // show up as a launcher entry.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
            val info = ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; processName = ai.processName; applicationInfo = ai }
            }
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
        }
        val ia = Robolectric.buildActivity(InstallApplicationActivity::class.java).setup().get()
        val rv = ia.findViewById<RecyclerView>(R.id.RvIcon)
        // The elvis binds tighter than the comparison, so a list with no adapter yet counts as 0
        // rows.
        waitUntil { rv.adapter?.itemCount ?: 0 >= labels.size }
        val shown = ia.iAAdapter.choose.map { it.label }
        assertTrue(shown.containsAll(labels))
        val pick = ia.iAAdapter.choose.first { it.label == labels[1] }
        // The row is found by label, not by install order, so the list's sorting cannot make the
        // test pick the wrong app.
        clickRow(rv, ia.iAAdapter.choose.indexOf(pick), R.id.clBox)
        // Checking one app writes it to both package sets of the engine's store.
        assertEquals(setOf("org.test.app1"), ServiceStore(app).packages)
        assertEquals(setOf("org.test.app1"), ServiceStore(app).accessControlPackages)
        assertTrue(mmkv.decodeString("appSettingInfo")!!.contains(labels[1]))
        // The title row chooses every listed app, including any the device lists besides the two
        // installed here.
        ia.findViewById<View>(R.id.tableTitle).performClick()
        assertTrue(labels.all { mmkv.decodeString("appSettingInfo")!!.contains(it) })
        val all = ia.iAAdapter.choose.map { it.packageName }.toSet()
        assertTrue(all.containsAll(listOf("org.test.app0", "org.test.app1")))
        assertEquals(all, ServiceStore(app).packages)
        // a single app taken out of all leaves the others
        clickRow(rv, ia.iAAdapter.choose.indexOf(pick), R.id.clBox)
        assertEquals(all - "org.test.app1", ServiceStore(app).accessControlPackages)
        // After these two taps no app is left chosen: the stored info is removed and the package
        // set is empty.
        ia.findViewById<View>(R.id.tableTitle).performClick()
        ia.findViewById<View>(R.id.tableTitle).performClick()
        assertNull(mmkv.decodeString("appSettingInfo"))
        assertTrue(ServiceStore(app).packages.isEmpty())
    }

    // ---- the Home tab's engine receiver ends with the main screen ----
    @Test
    fun closingTheMainScreenUnregistersTheHomeTabsEngineReceiver() {
        // The controller is kept so the screen can be paused, stopped and destroyed below; show
        // would return only the activity.
        val screen = Robolectric.buildActivity(UIMainActivity::class.java, logIn()).setup()
        // Counts the receivers that belong to the Home tab's engine receiver class.
        fun receivers() = shadowOf(app).registeredReceivers.count { it.broadcastReceiver is HomeFragment.ClashReceiver }
        assertEquals(1, receivers())
        screen.pause().stop().destroy()
        assertEquals(0, receivers())
    }

    @Test
    fun customerServiceOpensTheServicePage() {
        openMain()
        click(R.id.llCustomer)
        opened(main, BZYWebViewKeFu::class.java)
    }

    @Test
    fun bindPhoneSendsACodeAndBindsTheAccount() {
        openMain()
        val me = backend.user(user)!!
        assertEquals(View.VISIBLE, homeView<View>(R.id.tvBinding).visibility)
        click(R.id.tvBinding)
        shown<DialogBandChoose>()!!.findViewById<View>(R.id.ll_band_phone).performClick()
        assertTrue(started(main)!!.getBooleanExtra("isPhone", false))
        val bind = next(main, BandPhoneActivity::class.java)
        // Builds an 11-digit number from the account id. For id 5: 5*7919 = 39595, which is
        // already below 900000000, plus 100000000 gives 100039595, so the phone is "13100039595".
        val phone = "13" + (100000000 + me.id * 7919 % 900000000)
        bind.findViewById<EditText>(R.id.et_phone_number).setText(phone)
        bind.findViewById<View>(R.id.tv_sms_code).performClick()
        // The code is sent over the network, so the test waits for the toast that confirms it.
        waitUntil { toast() == str(R.string.VerificationCodeSent) }
        val code = backend.lastCode(phone)!!
        bind.findViewById<EditText>(R.id.et_sms_code).setText(code)
        bind.findViewById<View>(R.id.btn_band).performClick()
        waitUntil { shown<SingSuccessViewDialog>() != null }
        shown<SingSuccessViewDialog>()!!.findViewById<View>(R.id.tv_sure).performClick()
        val login = opened(bind, LoginActivity::class.java)
        assertEquals(phone, login.getStringExtra("bind_account"))
        assertEquals(phone, mmkv.decodeString("remember_username"))
        // The phone now maps to the same account id as before.
        assertEquals(me.id, backend.user(phone)!!.id)
    }

    @Test
    fun bindRefusesWrongPhoneEmailAndCode() {
        openMain()
        click(R.id.tvBinding)
        shown<DialogBandChoose>()!!.findViewById<View>(R.id.ll_band_email).performClick()
        val bind = next(main, BandPhoneActivity::class.java)
        val to = bind.findViewById<EditText>(R.id.et_phone_number)
        // A phone number in email mode is refused with a toast before any code is sent.
        to.setText("13800138000")
        bind.findViewById<View>(R.id.tv_sms_code).performClick()
        assertEquals(str(R.string.correctPhoneEmail), toast())
        assertNull(backend.lastCode())
        val email = "u${backend.user(user)!!.id}@mail.test"
        to.setText(email)
        bind.findViewById<View>(R.id.tv_sms_code).performClick()
        waitUntil { backend.lastCode(email) != null }
        // A two-digit code is refused by this toast.
        bind.findViewById<EditText>(R.id.et_sms_code).setText("12")
        bind.findViewById<View>(R.id.btn_band).performClick()
        assertEquals(str(R.string.correctCode), toast())
        // Picks a six-digit code that differs from the code the backend sent.
        val wrong = if (backend.lastCode(email) == "111111") "222222" else "111111"
        bind.findViewById<EditText>(R.id.et_sms_code).setText(wrong)
        bind.findViewById<View>(R.id.btn_band).performClick()
        waitUntil { toast()?.startsWith(str(R.string.BingIngFail)) == true }
        // A failed bind creates no account for the email and opens no screen.
        assertNull(backend.user(email))
        assertNull(started(bind))
    }

    @Test
    fun promotionsAreListedAndOpened() {
        openMain()
        click(R.id.clActivity)
        val act = next(main, ActivityActivity::class.java)
        val rv = act.findViewById<RecyclerView>(R.id.rv_expenses_record)
        // the promotions screen asks for no module; more than one page (5) of them is loaded as the list is shown
        val promos = seed.getAsJsonArray("promotions").map { it.asJsonObject }.filter { !it.has("moduleType") }
        // Layout runs inside the wait because, as noted above, further pages load while rows are
        // bound.
        waitUntil { layout(rv); (rv.adapter as BaseQuickAdapter<*, *>).data.size >= promos.size }
        val titles = (0 until promos.size).map {
            rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tv_act_title).text.toString()
        }
        assertEquals(promos.map { it["title"].asString }, titles)
        // A row whose link contains weekcharge opens the member recharge screen.
        val week = promos.indexOfFirst { it["redirectLink"].asString.contains("weekcharge") }
        clickRow(rv, week)
        opened(act, MemberRechargeActivity::class.java)
        // The seed marks this row's link with a {base} placeholder. The app copies an invite text,
        // then opens the link in a viewer.
        val link = promos.indexOfFirst { it["redirectLink"].asString.startsWith("{base}") }
        clickRow(rv, link)
        // The clipboard holds the LeadMembers text followed by the stored userCommand, or by
        // nothing if none is stored.
        assertEquals(str(R.string.LeadMembers) + mmkv.decodeString("userCommand", ""), clip())
        shown<MaterialDialog>()!!.findViewById<View>(R.id.tv_pay_finish).performClick()
        val view = started(act)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer gets the link with {base} replaced by the backend's address.
        assertEquals(promos[link]["redirectLink"].asString.replace("{base}", backend.baseUrl), view.dataString)
        // with no app on the device to open the link, the screen says so and stays
        shadowOf(app).checkActivities(true)
        clickRow(rv, link)
        shown<MaterialDialog>()!!.findViewById<View>(R.id.tv_pay_finish).performClick()
        assertEquals(str(R.string.getActivityError), toast())
        assertFalse(act.isFinishing)
    }

    @Test
    fun runningNoticeIsShownInTheBanner() {
        // A unique text, so a notice from seed data cannot match by chance.
        val notice = "notice-" + System.nanoTime()
        backend.addNotice(notice)
        openMain()
        waitUntil { homeView<TextView>(R.id.tvNotice).text.contains(notice) }
        // The banner's background is shown along with the notice text.
        assertEquals(View.VISIBLE, homeView<View>(R.id.llNoticeBackground).visibility)
    }
}
