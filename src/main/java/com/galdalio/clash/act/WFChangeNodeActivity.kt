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
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.model.ProxyGroup
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.remote.IRemoteService
import com.google.gson.Gson
import com.google.gson.JsonArray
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
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class WFChangeNodeActivity : BaseActivity(), View.OnClickListener {
    companion object {
        /**
         * Held in the companion object, so the list outlives this activity instance and is shared
         * by every instance. NodeListBR and initViews replace it, and setPing writes measured
         * delays straight into its objects.
         */
        private var currentNode: MutableList<ClashNodebBean>? = ArrayList<ClashNodebBean>()
    }

    private lateinit var changeNodeVM: ChangeNodeVM
    private lateinit var nodeListRv: RecyclerView
    /**
     * JSON text of the last node list, read from MMKV in initData and parsed in initViews so that
     * rows appear before any fresh list arrives.
     */
    private var cacheNodeStr: String? = ""
    private lateinit var swipeLayout: SwipeRefreshLayout
    private var timerTask: TimerTask? = null
    /**
     * Blocks a second speed test and pull-to-refresh while a test runs; setPing sets it and clears
     * it once the locked block ends.
     */
    private var testRunning = false
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Set by updateProfile to the profile it picked; createProfile returns without doing anything
     * while this is null.
     */
    private var uuid: UUID? = null
    /**
     * Taken from the launching intent in onResume and sent back in both result intents.
     */
    var vpnIsRunning = false
    val remote = Resource<IRemoteService>()
    private lateinit var aiBack : AppCompatImageView
    var dialogDoMainChoose: DialogDoMainChoose? = null
    var isCreate = false
    private var timer : Timer? = null
    private var names :List<String>? = null
    private var timerJob: Job? = null
    /**
     * Seconds left before the fetch counts as failed; startTimer resets it to 10 and the receiver
     * stops the countdown early.
     */
    var getNodeTimeOutNum = 5;
    /**
     * Subscription URL used for the profile. onStart copies it from UIMainActivity.subUrl,
     * changeSubUrl rewrites its host, and NodeListBR saves it once a list arrives.
     */
    var nowSubUrl = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_node)
        setMoreBar("线路测速", this)
        changeNodeVM = ViewModelProvider(this)[ChangeNodeVM::class.java]
        // initData must run before initViews, because initViews parses cacheNodeStr, which
        // initData loads.
        initData()
        initViews()
    }

    override fun onBackPressed() {
        intent.putExtra("vpn_is_runing", vpnIsRunning)
        // Result code 3 is the same code the item click uses, so the caller gets the VPN flag back
        // either way.
        setResult(3, intent)
        super.onBackPressed()
    }

    private fun initData() {
        cacheNodeStr = MMKV.defaultMMKV().decodeString("NODE_All_ITEM_NAME_KEY", "")
        val intentFilter =
            IntentFilter(Intents.ACTION_NODE_LIST)
        broadcastReceiver = NodeListBR()
        // From Android 13 a flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        } else {
            this.registerReceiver(broadcastReceiver, intentFilter)
        }
    }

    /**
     * The loading view, timeout and dialog are cleared before the node string is checked. An empty
     * reply therefore stops the countdown but leaves the list, the saved URL and the cache as they
     * were.
     */
    inner class NodeListBR : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intents.ACTION_NODE_LIST) {
                Log.d("ACTION_NODE_LIST ACTION_NODE_LIST")
                hideLoading()
                timerJob?.cancel()
                dialogDoMainChoose?.dismiss()
                val nodes = serStore.nodes
                if (TextUtils.isEmpty(nodes))
                    return
                // The URL is stored only when a non-empty list came back, so a host chosen in the
                // domain dialog is kept only after it worked.
                UIMainActivity.subUrl = nowSubUrl
                MMKV.defaultMMKV().encode("PROFILE_SUB_URL", nowSubUrl)

                MMKV.defaultMMKV().encode("NODE_All_ITEM_NAME_KEY", nodes)
                currentNode = getNodesInfo(nodes!!)
                setNewData(currentNode)
                swipeLayout.isRefreshing = false
            }
        }
    }

    private fun initViews() {
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener { onBackPressed() }
        swipeLayout = findViewById(R.id.swipeLayout)
        initRefreshLayout()
        nodeListRv = findViewById(R.id.rv_node_list)
        val userTraffic = findViewById<TextView>(R.id.node_user_traffic)
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener { onBackPressed() }
        initAdapter()
        if (!TextUtils.isEmpty(cacheNodeStr)) {
            currentNode = getNodesInfo(cacheNodeStr!!)
            setNewData(currentNode)
        }
    }

    /**
     * Expects a JSON array whose elements are strings, each holding a ClashNodebBean as JSON. For
     * example, an array with one element for node A gives two rows: the fixed first entry, then A.
     * Empty input gives an empty list with no fixed entry.
     */
    private fun getNodesInfo(json: String): MutableList<ClashNodebBean> {
        val nodes = ArrayList<ClashNodebBean>()
        if (TextUtils.isEmpty(json))
            return nodes
        val gson = Gson()
        val jsonArray: JsonArray = JsonParser.parseString(json).asJsonArray
        // The fixed first row comes before every parsed node; setPing leaves the delay of a row
        // with this name unchanged.
        val nodeItem = ClashNodebBean("自动选择", "", "", 1, "", "", 0, true)
        nodes.add(nodeItem)
        for (i in 0 until jsonArray.size()) {
            val item = gson.fromJson(jsonArray[i].asString, ClashNodebBean::class.java)
            // Shown until a real speed test replaces it
            item.delay = Utils.generateRandomTwoDigitNumber(10, 60)
            nodes.add(item)
        }
        return nodes
    }

    override fun onDestroy() {
        super.onDestroy()
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // onBackPressed writes the flag into this same intent, so a later resume reads back the
        // last value written.
        vpnIsRunning = intent.getBooleanExtra("vpn_is_runing", false)
    }

    /**
     * Runs on IO. It picks the profile whose name equals the Conf config name, or else the last
     * profile. With isDelete it deletes that profile and rebuilds one through setSub2. Otherwise
     * it activates the profile, points it at nowSubUrl if its source differs, and asks for an
     * update. The surrounding try only covers starting the coroutine; errors inside it reach the
     * handler, which prints them.
     */
    private fun updateProfile(isDelete: Boolean) {
        try {
            launch(Dispatchers.IO + CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
                val profileBinder = UIMainActivity.profileBinder ?: return@launch
                var profile =
                    profileBinder.queryAll().firstOrNull {
                        it.name == Conf.getClashConfName(this@WFChangeNodeActivity.applicationContext)
                    }
                if (profile == null) {
                    profile =
                        profileBinder.queryAll().lastOrNull()
                }
                if (profile == null)
                    return@launch
                // Stored for createProfile, which deletes the profile by this id.
                uuid = profile.uuid
                Log.d("ChangeNode22 uuid==>${profile.uuid}")
                if (isDelete) {
                    Log.d("gogogogogo isDelete")
                    profileBinder.delete(profile.uuid)
                    MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")
                    setSub2(profileBinder, nowSubUrl)
                    Log.d("gogogogogo end")
                } else {
                    Log.d("gogogogogo update")
                    profileBinder.setActive(profile)
                    delay(500)
                    // An empty source skips the patch, and only update runs. The patch runs only
                    // when the host was swapped, for example after changeSubUrl.
                    if (!TextUtils.isEmpty(profile.source) && profile.source != nowSubUrl) {
                        Log.d("updateProfile patch")
                        profileBinder.patch(profile.uuid, profile.name, nowSubUrl, 1800000)
                        Log.d("updateProfile patch 1")

                        val callback = IFetchObserver { status ->
                            Log.d("updateProfile updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
                        }

                        profileBinder.commit(profile.uuid, callback)
                        Log.d("updateProfile patch 2")
                    }
                    Log.d("updateProfile go update")
                    // No list comes back from this call; the screen changes only when NodeListBR
                    // receives ACTION_NODE_LIST.
                    profileBinder.update(profile.uuid)
                    Log.d("gogogogogo end")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initRefreshLayout() {
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189))
        swipeLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh during a speed test is refused, and the spinner is cleared at once.
                if (testRunning) {
                    RxToast.info("正在测速中.")
                    swipeLayout.isRefreshing = false
                    return
                }
                Log.d("onRefresh")
                swipeLayout.isRefreshing = true
                updateProfile(false)
                Log.d("onRefresh end")
                // The spinner is cleared right away because updateProfile only starts a coroutine;
                // the receiver clears it again when the list arrives.
                swipeLayout.isRefreshing = false
            }
        });
    }

    override fun onStart() {
        super.onStart()
        val subUrl = UIMainActivity.subUrl
        if (subUrl != null) {
            nowSubUrl = subUrl
        }
        // Runs each time the activity becomes visible, so coming back always shows loading and
        // restarts the timeout.
        doProfile()
    }

    /**
     * Shared by onStart and the domain dialog's retry. It shows the loading view, restarts the
     * ten-second timeout, then refreshes the profile.
     */
    fun doProfile() {
        showLoading("正在获取...", this@WFChangeNodeActivity)
        startTimer()
        updateProfile(false)
    }

    fun changeSubUrl(originalUrl: String, newUrl: String) {
        val regex = Regex("https://[^/]+/")
        nowSubUrl = originalUrl.replace(regex, "$newUrl/")
    }

    /**
     * Needs the proxy running and no test in progress. It health-checks the first proxy group,
     * waits one second, reads that group back, and shows the nodes in the group's order with the
     * measured delays.
     */
    private fun setPing() {
        val clashRunning = NewAccFragment.clashRunning
        if (!clashRunning) {
            RxToast.info("请先开启加速后,再进行测试.")
            return
        }
        if (testRunning) {
            RxToast.info("正在测速中.")
            return
        }
        testRunning = true
        updateMoreBar("测速中")
        launch(Dispatchers.IO) {
            var group: ProxyGroup? = null
            val newNodes: ArrayList<ClashNodebBean> = ArrayList()
            // The semaphore allows ten holders at once; testRunning already keeps this screen to
            // one run.
            reloadLock.withPermit {
                val clashBinder = UIMainActivity.clashBinder
                if (clashBinder != null) {
                    val groupNames = clashBinder.queryProxyGroupNames(false)
                    if (groupNames.isNotEmpty()) {
                        clashBinder.healthCheck(groupNames[0])
                    }
                    delay(1000)
                    // With no groups there is nothing to read back, and the old list stays.
                    if (groupNames.isNotEmpty()) group = clashBinder.queryProxyGroup(groupNames[0], uiStore.proxySort)
                }
            }
            testRunning = false
            // testRunning is cleared on the IO thread, while the bar label change is posted to the
            // UI thread.
            this@WFChangeNodeActivity.runOnUiThread {
                updateMoreBar("线路测速")
            }
            // Rows are matched to group proxies by exact name, first match only, and added in the
            // group's order. With currentNode [fixed, A, B] and proxies [B, A], the screen shows
            // [B, A]. currentNode itself keeps all its rows, with the new delays written in.
            if (group != null && group!!.proxies != null) {
                for (node in group!!.proxies!!) {
                    Log.d("node==>$node")
                    currentNode?.let {
                        if (it.isNotEmpty()) {
                            for (nodeItem in it) {
                                if (nodeItem.name == node.name) {
                                    if (node.name != "自动选择")
                                        nodeItem.delay = node.delay
                                    Log.d("nodeItem==>$nodeItem")
                                    newNodes.add(nodeItem)
                                    break
                                }
                            }
                        }
                    }
                }
            }
            // With no name matches, the list on screen stays as it was.
            if (newNodes.isNotEmpty()) {
                setNewData(newNodes)
            }
        }
    }

    /**
     * Safe to call from any thread because the body runs on the UI thread. It swaps the adapter's
     * data, then restores the highlight from the name saved on the last item click.
     */
    private fun setNewData(nodes: MutableList<ClashNodebBean>?) = runOnUiThread {
        if (nodes != null) {
            nodeListAdapter.setNewInstance(nodes)
            val savedSelectedName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
            // Marks the row whose name matches the saved selection. If no row matches, the first
            // row is marked, as on a new adapter.
            nodeListAdapter.selectedPosition = 0
            // There is no break, so with duplicate names the last matching row is the one marked.
            for ((i, node) in nodes.withIndex()) {
                if (node.name == savedSelectedName) {
                    nodeListAdapter.selectedPosition = i
                }
            }
            nodeListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Created with the activity, so setNewData can use it as soon as initAdapter has attached it.
     */
    var nodeListAdapter: NodeListAdapter = NodeListAdapter(R.layout.node_list_item_layout)
    val reloadLock = Semaphore(10)

    private fun initAdapter() {
        nodeListRv.layoutManager = LinearLayoutManager(this)
        nodeListRv.adapter = nodeListAdapter
        // A click saves the row's name and redraws the old and new highlight. Clicking the row
        // that is already marked sets the position to -1. It then returns result code 3 with the
        // node name and the VPN flag, and finishes.
        nodeListAdapter.setOnItemClickListener { adapter, view, i ->
            val item = adapter.getItem(i) as ClashNodebBean
            Log.i("select_node : " + item.name)
            MMKV.defaultMMKV().encode("node_select_name_key", item.name)
            nodeListAdapter.notifyItemChanged(nodeListAdapter.selectedPosition)
            nodeListAdapter.selectedPosition = if (nodeListAdapter.selectedPosition == i) -1 else i
            nodeListAdapter.notifyItemChanged(i)
            launch(Dispatchers.IO) {
                val resultIntent = Intent()
                resultIntent.putExtra("select_node_name", item.name)
                resultIntent.putExtra("vpn_is_runing", vpnIsRunning)
                setResult(3, resultIntent)
                finish()
            }
        }
    }

    /**
     * Uses the uuid left by an earlier updateProfile. It deletes that profile, waits, and
     * recreates one from UIMainActivity.subUrl rather than nowSubUrl.
     */
    private fun createProfile() {
        launch(Dispatchers.IO) {
            val profileBinder = UIMainActivity.profileBinder ?: return@launch
            val oldUuid = uuid ?: return@launch
            profileBinder.delete(oldUuid)
            delay(500)
            setSub2(profileBinder, UIMainActivity.subUrl)
        }
    }

    /**
     * Does nothing when the URL is empty or a profile with the config name already exists. So on
     * the delete path the old profile must already be gone from queryAll for a new one to be
     * created. A new profile is created, fetched by uuid after a pause, activated, given the URL,
     * and committed with an observer that only logs.
     */
    suspend fun setSub2(profileManager: IProfileManager, url: String?) {
        Log.d("setSub2.... url==>$url")
        if (TextUtils.isEmpty(url)) {
            Log.d("setSub2 url isEmpty")
            return;
        }
        Log.d("setSub2 2")

        Log.d("setSub2 3")
        val pro = profileManager.queryAll().firstOrNull {
            it.name == Conf.getClashConfName(applicationContext)
        }
        Log.d("setSub2 4")
        if (pro != null) {
            Log.d("setSub2 pro 已存在 ==>")
            Log.d("setSub2 setActive end")
            return
        }

        val uuid = profileManager.create(
            Profile.Type.Url,
            Conf.getClashConfName(applicationContext)
        )
        delay(500)

        val newProfile = profileManager.queryByUUID(uuid)
        if (newProfile == null)
            return
        profileManager.setActive(newProfile)
        profileManager.patch(newProfile.uuid, newProfile.name, url!!, 1800000)
        val callback = IFetchObserver { status ->
            android.util.Log.d(Conf.TAG, "new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}")
        }
        profileManager.commit(newProfile.uuid, callback)
    }

    private fun startTimer() {
        // Reset on every call so a retry from the domain dialog gets the full ten seconds again;
        // a countdown still running from an earlier call is ended first.
        timerJob?.cancel()
        getNodeTimeOutNum = 10
        timerJob = launch {
            // Eleven passes one second apart. The counter goes 10, 9, … and reads 0 on the last
            // pass, about ten seconds in, so the failure branch runs at most once per countdown.
            for (i in 0..10) {
                Log.d("GetNodeTimeOutNum==>${getNodeTimeOutNum}")
                if (getNodeTimeOutNum == 0) {
                    hideLoading()
                    Log.d("stopTimer...")
                    RxToast.error("获取节点失败...请尝试切换其他地址")
                    // The countdown never reaches this branch if NodeListBR cancels timerJob
                    // first, so the domain list appears only when no list arrived in time.
                    showDomainList()
                    timerJob?.cancel()
                }
                getNodeTimeOutNum--
                delay(1000) // 延迟1秒
            }
        }
    }

    /**
     * Asks SplashHelper for hosts and shows the domain dialog only on success; a failure shows
     * nothing. One dialog instance is reused, and its callbacks run in MainScope.
     */
    private fun showDomainList() {
        try {
            SplashHelper(changeNodeVM).getHostWithFallback { isSuccess ->
                // 在主线程更新 UI
                MainScope().launch {
                    if(isSuccess) {
                        if (dialogDoMainChoose == null)
                            dialogDoMainChoose = DialogDoMainChoose(this@WFChangeNodeActivity)
                        // An already visible dialog is left alone; otherwise its listener is set
                        // again before each show.
                        if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
                            dialogDoMainChoose?.setOnTryButtonListener(object :
                                DialogDoMainChoose.OnTryButtonListener {
                                override fun tryButton() {
                                    val host = MMKV.defaultMMKV().decodeString("current_host", "")
                                    if(host != null)
                                        // The retry rewrites nowSubUrl with the host saved under
                                        // current_host, then starts the whole fetch again through
                                        // doProfile.
                                        changeSubUrl(nowSubUrl, host)

                                    this@WFChangeNodeActivity.doProfile()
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
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopTimer() {
        timerTask?.cancel()
        timer?.purge()
        timer?.cancel()
        timerTask = null;
        timer = null;
    }

    override fun onClick(v: View?) {
        // Only R.id.tv_more is handled here, and it starts the speed test.
        when (v?.id) {
            R.id.tv_more -> {
                setPing()
            }
        }
    }
}
