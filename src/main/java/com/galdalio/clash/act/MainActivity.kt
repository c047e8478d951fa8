/*
 * Drives the Clash service from a screen of buttons. The buttons create a URL profile, pick an
 * active profile, start or stop the service, switch the tunnel mode and log proxy groups and
 * providers. Each button launches a coroutine that calls the ClashManager and ProfileManager built
 * in onCreate, mostly through their wrap() binders, so those fields are null before onCreate and
 * every handler skips its work while they are. Starting the service may return an Intent, which is
 * launched for a result through startActivityForResult; on RESULT_OK the service start is tried
 * again. A broadcast receiver registered in onCreate and unregistered in onDestroy logs incoming
 * node lists.
 */
package com.galdalio.clash.act

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log as ClashLog
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.ProfileManager
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.wrap
import com.google.gson.Gson
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.remote.Remote
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.Utils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class MainActivity:BaseActivity() {

    private val TAG = "GG"
    /**
     * Wrappers produced by wrap() over clash and profile. The button handlers and fetch call
     * through these, while createByUrl uses the profile manager directly.
     */
    private var clashBinder: IClashManager? = null
    private var profileBinder: IProfileManager? = null
    private var username: String? = null
    var clash: ClashManager? = null
    var profile: ProfileManager? = null
    val reloadLock = Semaphore(10)
    /**
     * Gives each startActivityForResult call its own registry key. getAndIncrement yields "0",
     * "1", "2" and so on, so two overlapping requests from this activity never share a key.
     */
    private val nextRequestKey = AtomicInteger(0)

    /**
     * One instance is kept so that onDestroy unregisters the same receiver object that onCreate
     * registered.
     */
    private val nodeListBR = NodeListBR()

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that was never registered throws, so this relies on the
        // unconditional registration in onCreate.
        unregisterReceiver(nodeListBR)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_act)
        username = Utils.getUniqueID(this)
        clash = ClashManager(this)
        profile = ProfileManager(this)
        clashBinder = clash?.wrap()
        profileBinder = profile?.wrap()

        findViewById<Button>(R.id.create_url).setOnClickListener {
            launch (Dispatchers.IO) {
                createByUrl()
            }
        }

        findViewById<Button>(R.id.query_node).setOnClickListener {
            queryProxy()
        }

        findViewById<Button>(R.id.start_v).setOnClickListener {
            launch {
                // If no profile is active, this looks for a profile whose name equals
                // Conf.getClashConfName and activates it. For example, with profiles A and B and a
                // configured name of B, B becomes active and its uuid goes into
                // UIMainActivity.newUuid. With no match nothing is activated, and the start or
                // stop below still runs.
                profileBinder?.let {
                    var active = it.queryActive()
                    if (active==null){
                        ClashLog.d("startClash: 未选择")
                        val profiles = it.queryAll()
                        val find = profiles.find {item->
                            item.name == Conf.getClashConfName(applicationContext)
                        }
                        find?.let { findPro->
                            ClashLog.d("new setactive name ${findPro.name}")
                            it.setActive(findPro)
                            UIMainActivity.newUuid = findPro.uuid.toString()
                            UIMainActivity.subed = true

                        }
                        // The 500 ms pause only follows the activation attempt; when a profile was
                        // already active there is no wait.
                        delay(500)
                    }
                }

                // The same button toggles: Remote.broadcasts.clashRunning decides between stopping
                // and starting.
                if (clashRunning){
                    stopClashService()

                }else{
                    startClash()
                }
            }
        }

        findViewById<Button>(R.id.update_but).setOnClickListener {
            launch (Dispatchers.IO){
            }
        }

        // Logs the profile and tunnel state once at creation.
        fetch()

        val filter = IntentFilter(Intents.ACTION_NODE_LIST)
        // When both the device and the app's target are Android 14 or newer, a context-registered
        // receiver needs an explicit export flag. Older combinations use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&  applicationInfo.targetSdkVersion  >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(nodeListBR,filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(nodeListBR,filter)
        }

        findViewById<Button>(R.id.setmode_auto).setOnClickListener {
            launch(Dispatchers.IO) {
                clashBinder?.let {
                    val queryTunnelState = it.queryTunnelState()
                    val queryProviders = it.queryProviders()
                    val json = Gson().toJson(queryProviders)
                    ClashLog.d("state==>${queryTunnelState}, providers==>{${json}}")
                    // Read-modify-write of the Session override: only mode changes, and the other
                    // override fields go back as they were read.
                    val queryOverride = it.queryOverride(Clash.OverrideSlot.Session)
                    queryOverride.mode = TunnelState.Mode.Rule
                    it.patchOverride(Clash.OverrideSlot.Session, queryOverride)
                }

            }
        }

        findViewById<Button>(R.id.setmode_globa).setOnClickListener {
            launch (Dispatchers.IO) {
                clashBinder?.let {
                    val queryOverride = it.queryOverride(Clash.OverrideSlot.Session)
                    queryOverride.mode = TunnelState.Mode.Global
                    it.patchOverride(Clash.OverrideSlot.Session, queryOverride)
                    // After switching to Global, it waits 500 ms and then selects the proxy named
                    // by this string in the GLOBAL group.
                    delay(500)
                    it.patchSelector("GLOBAL",  "日本|中转")

                }
            }
        }

        findViewById<Button>(R.id.query_mode).setOnClickListener {
            launch(Dispatchers.IO) {
                clashBinder?.let {
                    val queryTunnelState = it.queryTunnelState()
                    val queryProviders = it.queryProviders()
                    val json = Gson().toJson(queryProviders)
                    ClashLog.d("query_mode 333 state==>${queryTunnelState}, providers==>{${json}}")
                    val queryProxyGroupNames = it.queryProxyGroupNames(false)
                    if (queryProxyGroupNames.isNotEmpty()){
                        // Only the first group name is queried, with the sort order taken from
                        // uiStore.proxySort.
                        val queryProxyGroup = it.queryProxyGroup(queryProxyGroupNames[0], uiStore.proxySort)
                        queryProxyGroup?.let {
                            val proxies = it.proxies
                            val list = Gson().toJson(proxies)
                            ClashLog.d("list==>${list}")
                        }
                    }
                }
            }

        }


    }

    private fun queryProxy() {
        Log.d(TAG, "queryProxy 333: ")
        launch(Dispatchers.IO) {
            clashBinder?.let {
                val queryProxyGroupNames = it.queryProxyGroupNames(false)
                Log.d(TAG, "queryProxy: names==>${Gson().toJson(queryProxyGroupNames)}")
                // Stops before querying providers when there are no group names.
                if (queryProxyGroupNames==null||queryProxyGroupNames.isEmpty()) return@launch
                val queryProviders = it.queryProviders()

                Log.d(TAG, "queryProviders2: ${Gson().toJson(queryProviders)}")
            }
        }
    }

    /**
     * Creates a URL profile named after the Clash config name, waits, and looks it up by uuid. It
     * then activates the profile, patches in the subscription source while keeping the name and
     * interval, and commits. It returns early if the manager is null, if create returns no uuid,
     * or if the lookup finds nothing.
     */
    private suspend fun createByUrl() {
        val p = profile
        p ?:run {
            Log.d(TAG, "createByUrl: end")
            return
        }
        val newUuid = p.create(Profile.Type.Url, Conf.getClashConfName(applicationContext))
        Log.d(TAG, "createByUrl: uuid==>${newUuid}")
        // One second passes between create and queryByUUID before the new profile is read back.
        delay(1000)
        val newProfile = if (newUuid==null){
            null
        }else{
            Log.d(TAG, "createByUrl: release==>${newUuid}")
            p.queryByUUID(newUuid)
        }
        newProfile?: run {
            Log.d(TAG, "createByUrl: end")
            return
        }
        Log.d(TAG, "createByUrl: original==>")
        with(p){
            setActive(newProfile)
            val uuid = newProfile.uuid
            val name = newProfile.name
            val interval = newProfile.interval
            val source = "https://subscribe.example/api/v1/client/subscribe?token=SUBSCRIBE_TOKEN"
            // patch runs before commit, so the commit fetches from the new source.
            patch(uuid, name, source, interval)
            // The observer only logs the fetch progress values that commit reports.
            val fetchObserver = IFetchObserver {
                Log.d(TAG, "createByUrl: ${it.progress}")
            }
            commit(newProfile.uuid,fetchObserver)

            Log.d(TAG, "createByUrl: end")
        }

    }


    /**
     * A null Intent from startClashService ends here. Otherwise the Intent is shown for a result,
     * and only RESULT_OK leads to a second startClashService call. Any exception from the result
     * flow is printed and swallowed.
     */
    private suspend fun  startClash(){
        val intent = startClashService()

        intent?:return
        try {
            val startForResult =
                startActivityForResult(ActivityResultContracts.StartActivityForResult(), intent)
            if (startForResult.resultCode == Activity.RESULT_OK) {
                startClashService()
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Turns the callback-based ActivityResultRegistry into a suspend call. On the main thread it
     * registers a launcher under a fresh key, bound to an ActivityResultLifecycle, then launches
     * the input. The coroutine stays suspended until the registry callback resumes it with the
     * contract's output.
     */
    suspend fun <I, O> startActivityForResult(
        contracts: ActivityResultContract<I, O>,
        input: I
    ): O = withContext(Dispatchers.Main) {
        val key = nextRequestKey.getAndIncrement().toString()

        ActivityResultLifecycle().use { lifecycle, release ->
            suspendCoroutine { continuation ->

                val launcher = activityResultRegistry.register(key, lifecycle, contracts) {
                    // The registry delivers one result per launch, so the continuation is resumed
                    // once.
                    continuation.resume(it)
                }

                // release comes after register and before launch; launch has to follow register
                // because the launcher only exists once register returns.
                release()

                launcher.launch(input)
            }
        }
    }

    private fun fetch2(){
        lifecycleScope.launch {
            profile?.let {
            }
        }
    }

    /**
     * Logs, on the IO dispatcher, the name of the active profile (null when none) plus the tunnel
     * state and providers. Each part runs only when its binder exists.
     */
    private fun fetch() {
        Log.d(TAG, "fetch: 1")
        launch(Dispatchers.IO) {
            Log.d(TAG, "fetch: 2")
            profileBinder?.let {
                val queryAll = it.queryAll()
                val queryActive = it.queryActive()
                val actName = queryActive?.name

                ClashLog.d("actname==>${actName}")
            }
            clashBinder?.let {
                val queryTunnelState = it.queryTunnelState()
                val queryProviders = it.queryProviders()
                ClashLog.d("state==>${queryTunnelState}, providers==>{${queryProviders}}")
            }
        }
    }

    private fun isNeedRegister() {
    }

    /**
     * Read on each access rather than cached, so the start button always sees the latest value.
     */
    protected val clashRunning: Boolean
        get() = Remote.broadcasts.clashRunning


    enum class Request {
        ToggleStatus,
        OpenProxy,
        OpenProfiles,
        OpenProviders,
        OpenLogs,
        OpenSettings,
        OpenHelp,
        OpenAbout
    }

    enum class Event {
        ServiceRecreated,
        ActivityStart,
        ActivityStop,
        ClashStop,
        ClashStart,
        ProfileLoaded,
        ProfileChanged,
        ProfileUpdateCompleted,
        ProfileUpdateFailed
    }

    /**
     * Logs the "node_list" string extra of ACTION_NODE_LIST broadcasts. Other actions are ignored,
     * and a missing extra is logged as null.
     */
    class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intents.ACTION_NODE_LIST){
                val nodelist = intent?.getStringExtra("node_list")
                Log.d(Conf.TAG, "onReceive: $nodelist")
            }
        }
    }
}
