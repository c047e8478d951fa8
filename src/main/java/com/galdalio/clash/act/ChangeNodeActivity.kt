package com.galdalio.clash.act

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.model.FetchStatus
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.remote.Resource
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.NodeListAdapter
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Screen that lists the nodes of the active subscription profile and lets the user pick one. A
 * fetch goes through the profile manager, and a countdown runs beside it. The node list arrives
 * only through the ACTION_NODE_LIST broadcast. The more-bar action runs a health check that fills
 * in real delays. Tapping a node finishes the screen with result code 3, carrying the node name
 * and the VPN flag.
 */
class ChangeNodeActivity : BaseActivity(), View.OnClickListener {
    private lateinit var aiBack: AppCompatImageView

    companion object {
        /**
         * Kept in the companion object, so it is shared by every instance and outlives a recreated
         * activity. It holds the last parsed list, and setPing looks up and updates its entries by
         * name.
         */
        private var currentNode: List<ClashNodebBean?> = ArrayList()
    }

    /**
     * Countdown value for the fetch; startTimer resets it to 10, and when it reaches 0 the domain
     * chooser is offered.
     */
    var getNodeTimeOutNum: Int = 5

    var dialogDoMainChoose: DialogDoMainChoose? = null

    private var uuid: UUID? = null

    /**
     * Read from the launching intent in each onResume and handed back in every result intent.
     */
    var vpnIsRunning: Boolean = false
    var isCreate: Boolean = false

    /**
     * Node JSON cached in MMKV by NodeListBR; initViews shows it right away so the list is filled
     * before a new fetch finishes.
     */
    private var cacheNodeStr: String? = ""

    private var timer: Timer? = null

    private var timerTask: TimerTask? = null
    private var timerJob: Job? = null

    private lateinit var nodeListRv: RecyclerView
    var nodeListAdapter: NodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)

    private lateinit var swipeLayout: SwipeRefreshLayout

    /**
     * Blocks a second speed test and pull-to-refresh while one runs; it is set on the main thread
     * and cleared from the IO coroutine.
     */
    private var testRunning = false

    private var broadcastReceiver: BroadcastReceiver? = null

    val remote: Resource<IRemoteService?> = Resource()
    private var names: MutableList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        setMoreBar("线路测速", this)
        // The ViewModel must exist before any countdown can expire, because showDomainList passes
        // it to SplashHelper.
        changeNodeVM = ViewModelProvider(this).get(ChangeNodeVM::class.java)
        // initData must run first: it loads cacheNodeStr, which initViews then parses.
        initData();
        initViews();
    }

    private lateinit var changeNodeVM: ChangeNodeVM

    override fun onBackPressed() {
        // Returns the launching intent itself with result code 3, so the caller gets the current
        // VPN flag even when no node was picked.
        this.intent.putExtra("vpn_is_runing", vpnIsRunning)
        this.setResult(3, this.intent)
        super.onBackPressed()
    }

    private fun initData() {
        var defaultMMKV = MMKV.defaultMMKV()
        // An empty default means no cached list, and initViews then skips parsing.
        cacheNodeStr = defaultMMKV.decodeString("NODE_All_ITEM_NAME_KEY", "")

        // Registered here and unregistered in onDestroy, so node-list broadcasts are handled for
        // the whole life of the activity.
        val filter = IntentFilter(Intents.ACTION_NODE_LIST)
        broadcastReceiver = NodeListBR()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 and later require an explicit exported or not-exported flag when
            // targeting SDK 34, so the older overload is used only below that.
            registerReceiver(broadcastReceiver, filter, RECEIVER_EXPORTED)
        } else {
            registerReceiver(broadcastReceiver, filter)
        }
    }

    private fun initViews() {
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener(View.OnClickListener {
            this@ChangeNodeActivity.onBackPressed()
        })
        swipeLayout = findViewById(R.id.swipeLayout)
        initRefreshLayout()
        nodeListRv = findViewById(R.id.rv_node_list)
        val traffic = findViewById<TextView>(R.id.node_user_traffic)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(View.OnClickListener {
            this@ChangeNodeActivity.onBackPressed()
        })
        initAdapter()
        if (!TextUtils.isEmpty(cacheNodeStr)) {
            currentNode = getNodesInfo(cacheNodeStr)
            setNewData(currentNode)
        }
    }

    /**
     * Expects a JSON array of strings, each string being a JSON object of its own that Gson turns
     * into a ClashNodebBean. For example, an array with two such strings yields three items,
     * because a fixed entry is always put first. A null or empty input returns an empty list with
     * no fixed entry. A value that is not a JSON array makes the parse throw.
     */
    private fun getNodesInfo(json: String?): MutableList<ClashNodebBean?> {
        val list: MutableList<ClashNodebBean?> = ArrayList<ClashNodebBean?>()
        if (TextUtils.isEmpty(json)) return list
        val gson = Gson()
        val jsonArray = JsonParser.parseString(json).getAsJsonArray()
        val item = ClashNodebBean(
            "自动选择", "", "",
            1, "", "", 0, true
        )
        list.add(item)
        for (i in 0..<jsonArray.size()) {
            val nodeJson = jsonArray.get(i).getAsString()
            val bean: ClashNodebBean = gson.fromJson(nodeJson, ClashNodebBean::class.java)
            // These random delays are placeholders until setPing copies the measured delays onto
            // matching entries.
            bean.delay=(Utils.generateRandomTwoDigitNumber(10, 60))
            list.add(bean)
        }
        return list
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guarded because broadcastReceiver is a nullable field.
        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver)
    }


    override fun onResume() {
        super.onResume()
        // Taken from the intent every time the screen resumes, so the value echoed back follows
        // what the caller last passed.
        vpnIsRunning = intent.getBooleanExtra("vpn_is_runing", false)
    }


    /**
     * Runs on the IO dispatcher and returns nothing. The node list shows up only when NodeListBR
     * later gets ACTION_NODE_LIST, while doProfile's countdown runs alongside. The profile named
     * by Conf.getClashConfName is preferred; otherwise the last profile from queryAll is used.
     * When isDelete is true, the profile is deleted, the cached node list is cleared and setSub2
     * creates the profile again from nowSubUrl.
     */
    private fun updateProfile(isDelete: Boolean) {
        try {
            launch(Dispatchers.IO) {
                val profileManager: IProfileManager? = UIMainActivity.profileBinder
                var profile: Profile? = null
                if (profileManager == null) return@launch
                val profiles = profileManager.queryAll()
                for (pro in profiles) {
                    if (pro.name == Conf.getClashConfName(getApplicationContext())) {
                        profile = pro
                        break
                    }
                }
                if (profile == null) {
                    // The loop keeps assigning, so it ends on the last profile returned; with no
                    // profiles, profile stays null and the coroutine stops below.
                    for (pro in profileManager.queryAll()) {
                        profile = pro
                    }
                }
                if (profile == null) return@launch
                uuid = profile.uuid
                Log.d("ChangeNode22 uuid==>" + profile.uuid)
                if (isDelete) {
                    Log.d("gogogogogo isDelete")
                    profileManager.delete(profile.uuid)
                    MMKV.defaultMMKV()
                        .removeValueForKey("NODE_All_ITEM_NAME_KEY")
                    setSub2(profileManager, nowSubUrl)
                    Log.d("gogogogogo end")
                    return@launch
                }
                Log.d("gogogogogo update")
                profileManager.setActive(profile)
                delay(500)
                //这里更新一下URL
                if (!TextUtils.isEmpty(profile.source)) {
                    if (profile.source != nowSubUrl) {
                        Log.d("updateProfile patch")
                        profileManager.patch(
                            profile.uuid,
                            profile.name,
                            nowSubUrl,
                            1800000L
                        )
                        Log.d("updateProfile patch 1")
                        profileManager.commit(profile.uuid, IFetchObserver { progress: FetchStatus ->
                            val updateStatus = Gson()
                                .toJson(progress.args)
                            val pro: Int = progress.progress
                            Log.d(
                                "updateProfile updateStatus: " + updateStatus + ", pro==>" + pro
                            )
                        })
                        Log.d("updateProfile patch 2")
                    }
                }
                Log.d("updateProfile go update")
                // The update runs whether or not the URL was patched just before.
                profileManager.update(profile.uuid)
                Log.d("gogogogogo end")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initRefreshLayout() {
        swipeLayout
            .setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull during a speed test is refused and the spinner is cleared at once.
                if (testRunning) {
                    RxToast.info("正在测速中.")
                    swipeLayout.isRefreshing = false
                    return
                }
                Log.d("onRefresh")
                swipeLayout.isRefreshing = true
                updateProfile(false);
                Log.d("onRefresh end")
                // updateProfile only launches a coroutine, so the spinner is cleared right away;
                // NodeListBR clears it again when the list arrives.
                swipeLayout.isRefreshing = false
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Each return to the foreground takes the shared subscription URL, if one is set, and
        // starts a new fetch with its countdown.
        val subUrl = UIMainActivity.subUrl
        if (subUrl != null) {
            nowSubUrl = subUrl
        }
        doProfile();
    }

    /**
     * URL patched into the profile. changeSubUrl replaces its host, and NodeListBR saves it to
     * UIMainActivity and MMKV once a list arrives.
     */
    var nowSubUrl: String = ""
    /**
     * The loading view and the countdown start before the fetch; either NodeListBR or the
     * countdown reaching zero hides the loading view.
     */
    fun doProfile() {
        showLoading("正在获取...", this);
        startTimer();
        updateProfile(false);
    }

    fun changeSubUrl(
        originalUrl: String,
        newUrl: String
    ) {
        val regex = "https://[^/]+/".toRegex()
        nowSubUrl = regex.replace(originalUrl, "$newUrl/")
    }


    /**
     * Needs the accelerator to be running and no test in progress; otherwise it only shows a
     * toast.
     */
    private fun setPing() {
        if (!NewAccFragment.clashRunning) {
            RxToast.info("请先开启加速后,再进行测试.")
            return
        }
        if (testRunning) {
            RxToast.info("正在测速中.")
            return
        }
        testRunning = true;
        updateMoreBar("测速中")
        launch(Dispatchers.IO) {
            // Takes one of reloadLock's ten permits, and the finally block gives it back even if a
            // binder call throws.
            val lock = reloadLock
            lock.acquire()
            var group: ProxyGroup? = null
            try {
                val clashBinder = UIMainActivity.clashBinder
                if (clashBinder != null) {
                    // Only the first proxy group name is health-checked and read back.
                    val names = clashBinder.queryProxyGroupNames(false)
                    if (!names.isEmpty()) {
                        clashBinder.healthCheck(names.get(0)!!)
                    }
                    // Waits one second after the health check before reading the group, so the
                    // measured delays can be filled in.
                    delay(1000)
                    if (!names.isEmpty()) group = clashBinder.queryProxyGroup(names.get(0)!!, uiStore.proxySort)
                }
            } finally {
                lock.release()
            }
            testRunning = false;
            runOnUiThread {
                updateMoreBar("线路测速")
            }

            // The group's proxies are kept in the group's order, but only those whose name matches
            // an entry in currentNode; unmatched proxies are dropped. An empty result leaves the
            // shown list as it is.
            val nodeReturnList: MutableList<ClashNodebBean?> = ArrayList<ClashNodebBean?>()
            if (group != null) {
                val proxies = group.proxies
                if (proxies != null) {
                    for (node in proxies) {
                        Log.d("node==>" + node)
                        if (!currentNode.isEmpty()) {
                            for (nodeItem in currentNode) {
                                if (nodeItem!!.name == node.name) {
                                    // Mutates the shared entry in place, so currentNode keeps the
                                    // measured delay too; the fixed first entry keeps its own
                                    // value.
                                    if (node.name != "自动选择") nodeItem!!.delay=(node.delay)
                                    Log.d("nodeItem==>" + nodeItem)
                                    nodeReturnList.add(nodeItem)
                                    break
                                }
                            }
                        }
                    }
                }
            }

            if (!nodeReturnList.isEmpty()) {
                setNewData(nodeReturnList)
            }

        }
    }

    /**
     * Switches to the UI thread itself, so callers on IO threads may use it. The cast requires a
     * list that is already mutable. Selection is restored from the persisted node name, and the
     * last match wins. If nothing matches, selectedPosition keeps its old value.
     */
    private fun setNewData(proxies: List<ClashNodebBean?>?) {
        runOnUiThread {
            if (proxies != null) {
                nodeListAdapter.setNewInstance(proxies as MutableList<ClashNodebBean>);
                var select_node_name_key = MMKV.defaultMMKV()
                    .decodeString(
                        "node_select_name_key",
                        ""
                    )

                proxies.forEachIndexed { index, clashNodebBean ->
                    if (clashNodebBean!!.name.equals(select_node_name_key)) {
                        nodeListAdapter.selectedPosition = index
                    }
                }
                nodeListAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * A tap saves the node name and redraws the old and new rows; tapping the selected row sets
     * selectedPosition to -1. It then returns result 3 with the name and VPN flag and finishes the
     * screen.
     */
    private fun initAdapter() {
        nodeListRv.setLayoutManager(LinearLayoutManager(this))
        nodeListRv.setAdapter(nodeListAdapter)
        nodeListAdapter.setOnItemClickListener(OnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            val nodeBean: ClashNodebBean? = adapter.getItem(position) as ClashNodebBean?
            Log.i("select_node : " + nodeBean!!.name)
            var defaultMMKV = MMKV.defaultMMKV()
            defaultMMKV.encode("node_select_name_key", nodeBean.name)
            nodeListAdapter.notifyItemChanged(nodeListAdapter.selectedPosition)
            nodeListAdapter.selectedPosition = if (nodeListAdapter.selectedPosition == position) -1 else position
            nodeListAdapter.notifyItemChanged(position)
            launch(Dispatchers.IO) {
                val intent = Intent()
                intent.putExtra("select_node_name", nodeBean.name)
                intent.putExtra("vpn_is_runing", vpnIsRunning)
                setResult(3, intent)
                finish()
            }
        })
    }


    /**
     * Deletes the profile whose uuid updateProfile stored, waits, then recreates it from
     * UIMainActivity.subUrl through setSub2. It does nothing until updateProfile has set uuid.
     */
    private fun createProfile() {
        launch(Dispatchers.IO) {
            val profileManager: IProfileManager? =
                UIMainActivity.profileBinder
            if (profileManager == null) return@launch
            if (uuid == null) return@launch
            profileManager.delete(uuid!!)
            delay(500)
            val subUrl = UIMainActivity.subUrl
            setSub2(profileManager, subUrl)
        }
    }

    /**
     * Returns early on an empty URL or when a profile with the configured name already exists.
     * Otherwise it creates a URL profile, waits 500 ms, looks it up by its new uuid, activates it,
     * patches in the URL and commits. Commit progress is only logged.
     */
    suspend fun setSub2(profileManager: IProfileManager, url: String?) {
        Log.d("setSub2.... url==>" + url)
        if (TextUtils.isEmpty(url)) {
            Log.d("setSub2 url isEmpty")
            return
        }
        Log.d("setSub2 2")
        Log.d("setSub2 3")
        var pro: Profile? = null
        val profiles = profileManager.queryAll()
        Log.d("setSub2 4")
        var isHave = false
        for (profile in profiles) {
            if (profile.name == Conf.getClashConfName(getApplicationContext())) {
                isHave = true
                pro = profile
            }
        }
        if (isHave) {
            Log.d("setSub2 pro 已存在 ==>")
            Log.d("setSub2 setActive end")
            return
        }
        val clashName: String? = Conf.getClashConfName(getApplicationContext())
        val uuid = profileManager.create(Profile.Type.Url, clashName)
        delay(500)
        pro = profileManager.queryByUUID(uuid)
        if (null == pro) return
        profileManager.setActive(pro)
        profileManager.patch(
            pro.uuid, pro.name, url!!, 1800000L
        )
        profileManager.commit(pro.uuid, IFetchObserver { progress: FetchStatus ->
            val updateStatus = Gson()
                .toJson(progress.args)
            val pro: Int = progress.progress
            android.util.Log.d(
                Conf.TAG,
                "new updateStatus: " + updateStatus + ", pro==>" + pro
            )
        })
    }

    /**
     * Semaphore with ten permits; only setPing acquires it here.
     */
    val reloadLock = Semaphore(10)

    /**
     * Counts down once per second over 11 iterations. Tracing from 10: iteration 0 sees 10, and
     * iteration 10 sees 0, after about ten seconds, and runs the fallback. Cancelling from inside
     * ends the loop at the next delay.
     */
    private fun startTimer() {
        // A countdown still running from an earlier start is ended, so only one counts down.
        timerJob?.cancel()
        getNodeTimeOutNum = 10
        timerJob = launch {
            for (sec in 0..<11) {
                Log.d("GetNodeTimeOutNum==>" + getNodeTimeOutNum)
                if (getNodeTimeOutNum == 0) {
                    hideLoading()
                    Log.d("stopTimer...")
                    RxToast.error("获取节点失败...请尝试切换其他地址")
                    showDomainList()
                    timerJob?.cancel()
                }
                getNodeTimeOutNum -= 1
                delay(1000)
            }
        }
    }


    /**
     * The chooser dialog appears only when getHostWithFallback reports success, and one dialog
     * instance is reused across timeouts. Its try button reads current_host from MMKV, swaps the
     * host in nowSubUrl and starts doProfile again, which restarts the countdown.
     */
    private fun showDomainList() {
        try {
            val splashHelper: SplashHelper = SplashHelper(changeNodeVM)
            splashHelper.getHostWithFallback(object : Function1<Boolean, Unit> {
                override fun invoke(success: Boolean) {
                    val mainScope = MainScope()
                    mainScope.launch {
                        if (success) {
                            if (dialogDoMainChoose == null) {
                                dialogDoMainChoose = DialogDoMainChoose(this@ChangeNodeActivity)
                            }
                            if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
                                dialogDoMainChoose?.setOnTryButtonListener(object :
                                    DialogDoMainChoose.OnTryButtonListener {
                                    override fun tryButton() {
                                        val defaultMMKV = MMKV.defaultMMKV()
                                        val current_host = defaultMMKV
                                            .decodeString("current_host", "")

                                        if (current_host != null) {
                                            changeSubUrl(nowSubUrl, current_host)
                                        }
                                        doProfile()

                                    }

                                    override fun cancel() {
                                        Log.d("tryButton CHECK_LOGIN cancel")
                                        dialogDoMainChoose?.dismiss()
                                    }
                                })
                                dialogDoMainChoose?.show()
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels and clears only the java.util.Timer fields; the coroutine countdown in timerJob is
     * stopped elsewhere.
     */
    private fun stopTimer() {
        if (timerTask != null) timerTask!!.cancel()
        if (timer != null) {
            timer!!.purge()
            timer!!.cancel()
        }
        timerTask = null
        timer = null
    }

    override fun onClick(v: View?) {
        // Only tv_more is handled here, and it starts the speed test.
        val vid = v?.getId()
        if (vid == R.id.tv_more) {
            setPing()
        }
    }

    // 接收节点列表更新广播
    inner class NodeListBR : BroadcastReceiver() {
        /**
         * The loading view, countdown and dialog are stopped before the payload is checked, so an
         * empty payload ends the wait but leaves the list unchanged. A non-empty payload makes
         * nowSubUrl the saved subscription URL, caches the raw JSON that initData reads on the
         * next open, then parses and shows it.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                hideLoading()
                if (timerJob != null) timerJob!!.cancel()
                dialogDoMainChoose?.dismiss()
                var nodes = serStore.nodes
                if (TextUtils.isEmpty(nodes)) return

                UIMainActivity.subUrl=(nowSubUrl)
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)
                MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", nodes)

                currentNode = getNodesInfo(nodes)
                setNewData(currentNode)
                swipeLayout.isRefreshing = false
            }
        }
    }
}
