/*
 * Home screen that runs the VPN tunnel: it shows the selected node, the proxy mode, the membership
 * expiry and a server notice, and its acceleration button starts or stops the Clash service. A
 * start passes an expiry check and picks an active profile. If startClashService returns an
 * intent, that intent is launched through the activity-result registry, and the startup is then
 * reported through MainAtyVM. The connection id from the server is kept in connectId and MMKV, and
 * ConnectionService callbacks report status against it. Service state arrives as broadcasts on the
 * inner ClashReceiver, which sets the companion flags shared by all instances. onActivityCreated
 * must run before anything touches mainAtyVM, because it creates the view model and registers the
 * receiver that onDestroyView removes.
 */
package com.galdalio.clash.fragment.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.pelvarel.vpn.common.constants.Intents
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.core.Clash
import com.pelvarel.vpn.core.model.TunnelState
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ActivityActivity
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.ChangeNodeActivity
import com.galdalio.clash.act.ConnectionModeActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.ClashNodebBean
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.listener.AsyncCallBackListener
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppStartupStatus
import com.galdalio.clash.net.http.entity.PhDownloadUrlRsp
import com.galdalio.clash.service.ConnectionService
import com.galdalio.clash.util.ActivityResultLifecycle
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.MarqueeTextView
import com.galdalio.clash.util.PayUtils
import com.galdalio.clash.util.startClashService
import com.galdalio.clash.util.stopClashService
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogBandChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewKeFu
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

class HomeFragment : BaseFragment(), CoroutineScope {

    /**
     * Backs this class's CoroutineScope, so a plain launch here runs on Dispatchers.IO. The scope
     * is not tied to the fragment lifecycle.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Cleared when the user confirms a stop in the acceleration dialog.
     */
    private var reConnection = false

    /**
     * Every launch in this class inherits this IO context, so code that touches views must switch
     * to Dispatchers.Main itself, as setNodeNameAndImg does.
     */
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    companion object {
        /**
         * Request codes that onActivityResult matches: REQUEST_CONNECT, CHECK_NODE_REQUEST_CODE
         * for the node picker, and Proxy_Mode_REQUEST_CODE for the connection-mode screen.
         */
        const val REQUEST_CONNECT: Int = 1
        const val CHECK_NODE_REQUEST_CODE: Int = 2
        const val CHECK_NODE_RESULT_CODE: Int = 3
        const val Proxy_Mode_REQUEST_CODE: Int = 4


        /**
         * State codes for stateChanged. Clash_Starting shows the loading dialog, while
         * Clash_Started and Clash_Stop cancel it and set or clear the button's selected state.
         */
        const val Clash_Started = 11
        const val Clash_Starting = 22
        const val Clash_Stop = 33

        /**
         * Kept in the companion so every instance and the receiver share one running flag. Only
         * the ClashReceiver broadcasts set it, so it lags the service until STARTED or STOPPED arrives.
         */
        var clashRunning = false //Service 运行flag
        /**
         * Global-mode flag, written by ACTION_Glo_Mode broadcasts and read by checkGlo. Like
         * clashRunning, it is shared by every instance.
         */
        var isGlo = false
    }

    private lateinit var llLine: ConstraintLayout
    private lateinit var clActivity: ConstraintLayout
    private lateinit var clMember: ConstraintLayout

    private lateinit var mainAtyVM: MainAtyVM
    /**
     * Evaluated on every access by casting the host to UIMainActivity. requireActivity throws when
     * the fragment is detached, and the cast throws under any other host.
     */
    private val fragments get() = (requireActivity() as UIMainActivity).fragments
    /**
     * One receiver per fragment instance, registered in onActivityCreated and unregistered in
     * onDestroyView.
     */
    private val clashReceiver = ClashReceiver()
    /**
     * Source of unique activity-result registry keys. Each suspend startActivityForResult call
     * takes the next value, "0" then "1" and so on, so two pending requests never share a
     * callback.
     */
    private val nextRequestKey = AtomicInteger(0)

    /**
     * Hides the base title bar, inflates the home layout with the application context, binds the
     * views, sets their texts and adds the result to the container. initView must run before
     * initLanguage, because initLanguage writes to lateinit fields that initView assigns.
     */
    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreIv: TextView,
        titleTv: TextView,
        container: FrameLayout,
    ) {
        titleBarRl.visibility = View.GONE
        titleTv.visibility = View.GONE
        backIv.visibility = View.GONE

        val view = View.inflate(CommonUtils.getApp(), R.layout.home_fragment_layout, null)
        initView(view)
        initLanguage(view)
        container.addView(view)
    }

    /**
     * Texts are read from the activity's resources so the current locale applies, even though the
     * layout was inflated with the application context.
     */
    private fun initLanguage(view: View) {
        view.findViewById<TextView>(R.id.tvCustomer).text =
            (requireActivity().resources.getString(R.string.kefu))
        tvBinding.text =
            (requireActivity().resources.getString(R.string.binding))
        tvProxyMode.text =
            (requireActivity().resources.getString(R.string.IntelligentMode))
        nodeNameTv.text =
            (requireActivity().resources.getString(R.string.AutomaticSelection))
        view.findViewById<TextView>(R.id.tvExpirationTimeTxt).text =
            (requireActivity().resources.getString(R.string.expire_date))
        view.findViewById<TextView>(R.id.tvGetMember).text =
            (requireActivity().resources.getString(R.string.getMember))
        view.findViewById<TextView>(R.id.tvGetMemberStr).text =
            (requireActivity().resources.getString(R.string.MoreWonderful))
        val remember_username = MMKV.defaultMMKV().decodeString("remember_username")
        // The binding link shows only when the remembered username is neither an email nor a phone
        // number. A plain account name shows it, while an email address hides it.
        if (!PayUtils.isEmail(remember_username) && !PayUtils.isPhoneNumber(remember_username)) {
            tvBinding.visibility = View.VISIBLE
        } else {
            tvBinding.visibility = View.GONE
        }

    }

    /**
     * Binds every lateinit view field and wires the click handlers. It then restores the expiry
     * text, the proxy-mode icon and the saved node name, so the screen is filled before any
     * broadcast arrives.
     */
    private fun initView(view: View) {
        llCustomer = view.findViewById(R.id.llCustomer)
        tvBinding = view.findViewById(R.id.tvBinding)
        tvNotice = view.findViewById(R.id.tvNotice)
        llNoticeBackground = view.findViewById(R.id.llNoticeBackground)
        llIntelligentMode = view.findViewById(R.id.llIntelligentMode)
        acceleratedStartup = view.findViewById(R.id.acceleratedStartup)
        countryIv = view.findViewById(R.id.countryIv)
        nodeNameTv = view.findViewById(R.id.nodeNameTv)
        ivProxyMode = view.findViewById(R.id.iv_proxy_mode)
        tvProxyMode = view.findViewById(R.id.tv_proxy_model)
        tvExpirationTime = view.findViewById(R.id.tvExpirationTime)
        refreshExpire = view.findViewById(R.id.refresh_expire_iv)
        llLine = view.findViewById(R.id.llLine)
        clActivity = view.findViewById(R.id.clActivity)
        clMember = view.findViewById(R.id.clMember)

        llLine.setOnClickListener {
            // The node picker opens only for an unexpired account; otherwise a non-cancelable
            // dialog offers recharge. checkExpire also counts an unset period as expired, so a
            // fresh install always lands in the dialog.
            if (checkExpire()) {
                if (isAdded) {
                    var dialog = MaterialDialog(requireContext()).cancelable(false).cornerRadius(res = R.dimen.dp_10).show {
                        customView(R.layout.expired_recharge__layout, noVerticalPadding = true)
                    }
                    dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
                        goNewRecharge()
                        dialog.dismiss()
                    }
                }
            } else {
                val intent = Intent(CommonUtils.getApp(), ChangeNodeActivity::class.java)
                // The current node and running flag go to the picker only when a uuid exists.
                // onActivityResult reads "vpn_is_runing" back from the picker's result.
                if (!TextUtils.isEmpty(UIMainActivity.newUuid)) {
                    intent.putExtra("current_node", UIMainActivity.newUuid)
                    intent.putExtra("vpn_is_runing", clashRunning)
                }
                startActivityForResult(intent, CHECK_NODE_REQUEST_CODE)
            }
        }
        //客服
        llCustomer.setOnClickListener {
            startActivity(Intent(requireActivity(), BZYWebViewKeFu::class.java))
        }
        //绑定
        tvBinding.setOnClickListener {
            showBingDialogChoose()
        }
        //强智能
        llIntelligentMode.setOnClickListener {
            val intent = Intent(activity, ConnectionModeActivity::class.java)
            startActivityForResult(intent, Proxy_Mode_REQUEST_CODE)
        }
        refreshExpire.setOnClickListener {
            updateUserInfo()
        }

        acceleratedStartup.setOnClickListener {
            // A running tunnel stops only after confirmation. The upload timer stops first, then
            // stopClash stops the service and reports the stop to the server.
            if (clashRunning) {
                val rxDialogSureCancel = RxDialogSureCancel(activity)
                if (isAdded) {
                    rxDialogSureCancel.setContent(requireActivity().resources.getString(R.string.StopAccelerating))
                }
                rxDialogSureCancel.setCancelListener(View.OnClickListener {
                    rxDialogSureCancel.cancel()
                })
                rxDialogSureCancel.setSureListener(View.OnClickListener {
                    stopUpLoadTimer()
                    stopClash()
                    rxDialogSureCancel.cancel()
                    reConnection = false
                })
                rxDialogSureCancel.show()
            } else {
                // Not running: startClash does its own expiry check, so an expired account gets
                // the recharge dialog here too.
                startClash()
            }
        }

        clActivity.setOnClickListener {
            startActivity(Intent(CommonUtils.getApp(), ActivityActivity::class.java))
        }

        clMember.setOnClickListener {
            goNewRecharge()
        }
        // proxy mode comes from UIMainActivity.newMainActGlo, not from isGlo, which only
        // broadcasts change.
        setExpireDate()
        setProxyModeView(UIMainActivity.newMainActGlo)
        // Reads the same "node_select_name_key" that cleanUserInfo removes and getNodes uses to
        // pick the GLOBAL node.
        val selectedNodeName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        if (!TextUtils.isEmpty(selectedNodeName)) {
            setNodeNameAndImg(selectedNodeName.toString())
        }

    }

    /**
     *更新用户到期时间
     **/
    private fun updateUserInfo() {
        // Hands off to the host's goCheckLogin, and does nothing while the fragment is detached.
        if (activity != null) {
            (activity as UIMainActivity).goCheckLogin()
        }

    }

    /**
     * ClashReceiver's when has branches for four of these five actions; ACTION_OVERRIDE_CHANGED
     * reaches it but matches none.
     */
    private fun registerClashReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intents.ACTION_CLASH_STARTED)
        intentFilter.addAction(Intents.ACTION_CLASH_STOPPED)
        intentFilter.addAction(Intents.ACTION_CLASH_REQUEST_STOP)
        intentFilter.addAction(Intents.ACTION_Glo_Mode)
        intentFilter.addAction(Intents.ACTION_OVERRIDE_CHANGED)
        // Not exported, so only broadcasts from this app reach ClashReceiver. It is registered on each
        // onActivityCreated and unregistered in onDestroyView.
        requireContext().registerReceiver(
            clashReceiver, intentFilter,
            android.content.Context.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Logs out in this order: remove tokens and node keys from MMKV, stop the tunnel if it runs,
     * stop the upload timer and heartbeat, delete profiles, then open LoginActivity and finish the
     * host. mainAtyVM must already exist, so this must not run before onActivityCreated.
     */
    fun cleanUserInfo() {
        //清空登录信息
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")

        Log.d("cleanUserInfo clashRunning==>${clashRunning}")
        if (clashRunning) {
            // Stops the service through every HomeFragment held in the main screen's fragments.
            // The stop happens before the login screen opens, so the tunnel does not outlive the
            // cleared token.
            fragments.filterIsInstance<HomeFragment>().forEach {
                it.stopClash()
            }
        }
        // cleanProfile only launches its work on IO and returns, so the profile deletion can still
        // be running when the activity finishes.
        stopUpLoadTimer()
        mainAtyVM.stopHeartBeat()
        cleanProfile()
        startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java))
        requireActivity().finish()
    }

    /**
     * Stops the service while attached. The stop is reported to the server only after an
     * AppStartupStatus response has set connectId. The AppStopStatus response, success or failure,
     * then stops ConnectionService.
     */
    fun stopClash() {
        context?.let {
            stopClashService(it)
        }
        Log.d("NewAccFragment  connectId：：：" + connectId)
        if (connectId != -1) {
            mainAtyVM.appStopStatus(connectId)

        }
    }


    /**
     * -1 means no startup has been reported. AppStartupStatus responses set it, also writing it to
     * MMKV under "connectId". stopClash does not reset it, so later stops reuse the last id until
     * a new startup replaces it.
     */
    private var connectId = -1

    private fun startUpLoadTimer() {
        if (activity != null) {
            (activity as UIMainActivity).startUploadTimer()
        }
    }

    private fun stopUpLoadTimer() {
        if (activity != null) {
            (activity as UIMainActivity).stopUploadTimer()
        }
    }

    private fun cleanProfile() {
        // Runs on IO and deletes every stored profile by uuid. With a null profile binder it does
        // nothing.
        launch(Dispatchers.IO) {
            UIMainActivity.profileBinder?.let { binder ->
                binder.queryAll().forEach { binder.delete(it.uuid) }
            }
        }
    }

    /**
     * Routes responses from mainAtyVM by request type. A notice is shown only when the response
     * code is 1000 and the notice field is non-null.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GetRuningNotice -> {
                val noticeRsp = httpStatus.rsp as PhDownloadUrlRsp
                if (noticeRsp.code == 1000) {
                    noticeRsp.data?.notice?.let { showNoticeMarquee(it) }
                }
            }

            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Success " + httpStatus.rsp)
                val appUpStartRsp: AppStartupStatus = httpStatus.rsp as AppStartupStatus
                // ConnectionService starts only when the response carries an id. It gets
                // resultReceiver, and every callback through that receiver reports appUpStatus for
                // this id.
                if (appUpStartRsp.data?.id != null) {
                    connectId = appUpStartRsp.data?.id!!
                    MMKV.defaultMMKV().encode("connectId", connectId)
                    //启动连接服务，收到回调时上报状态
                    val intent = Intent(requireContext(), ConnectionService::class.java)
                    intent.putExtra("receiver", resultReceiver)
                    // requireContext throws if the response arrives after the fragment has
                    // detached.
                    requireContext().startService(intent)
                }
            }

            HttpReqType.AppUpStatus -> {
                Log.d("AppUpStatus is Success " + httpStatus.rsp)
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Success " + httpStatus.rsp)
                // The connection service is stopped once the server has answered the stop.
                val intent = Intent(requireContext(), ConnectionService::class.java)
                requireContext().stopService(intent)
            }

            else -> {}
        }
    }

    /**
     * Built with a null Handler, so onReceiveResult runs on the sending thread rather than the
     * main thread. It touches no views, only the view model. Each callback is skipped while
     * connectId is still -1.
     */
    private val resultReceiver = object : ResultReceiver(null) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            val data = resultData.getString("data")
            Log.d("ping to from Service: $data")
            if (connectId != -1) {
                mainAtyVM.appUpStatus(connectId)
            }
        }
    }

    /**
     * Failures are only logged, except a failed stop report. That case still stops
     * ConnectionService, so the service does not outlive a stop the server never confirmed.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.AppStartupStatus -> {
                Log.d("AppStartupStatus is Failure " + httpStatus.msg)
            }

            HttpReqType.AppUpStatus -> {
                Log.d("AppUpStatus is Failure " + httpStatus.msg)
            }

            HttpReqType.AppStopStatus -> {
                Log.d("AppStopStatus is Failure " + httpStatus.msg)
                requireContext().stopService(Intent(requireContext(), ConnectionService::class.java))
            }

            else -> {}
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
    }

    /**
     * 从网络初始化消息
     *
     * @param notice
     */
    private fun showNoticeMarquee(notice: String) {
        // An empty notice hides the whole notice bar. A non-empty one gets marquee scrolling,
        // which needs focus, a single line, MARQUEE ellipsizing and horizontal scrolling together.
        if (notice.isNotEmpty()) {
            tvNotice.text = notice
            //设置文本，添加滚动
            tvNotice.requestFocus()//获取焦点
            tvNotice.marqueeRepeatLimit = Int.MAX_VALUE//marqueeRepeatLimit用在xml布局中，-1表示无限循环
            tvNotice.isFocusable = true
            tvNotice.ellipsize = TextUtils.TruncateAt.MARQUEE
            tvNotice.isSingleLine = true
            tvNotice.isFocusableInTouchMode = true
            tvNotice.setHorizontallyScrolling(true)
        } else {
            //没有消息隐藏
            llNoticeBackground.visibility = View.GONE
        }
    }

    private lateinit var acceleratedStartup: AppCompatImageView

    private lateinit var countryIv: AppCompatImageView

    private lateinit var nodeNameTv: TextView

    private lateinit var ivProxyMode: AppCompatImageView

    private lateinit var tvProxyMode: TextView

    private lateinit var tvBinding: TextView

    private lateinit var tvNotice: MarqueeTextView

    private lateinit var llNoticeBackground: LinearLayout

    private lateinit var llIntelligentMode: ConstraintLayout

    private lateinit var tvExpirationTime: TextView
    private lateinit var refreshExpire: ImageView
    private lateinit var llCustomer: LinearLayout
    /**
     * Filled by getNodes from the getNodeOther callback; only element 0 is read in this class.
     */
    var proList: List<ClashNodebBean>? = null

    /**
     * Every use is null-checked, so while it is null the Starting and Disconnecting dialogs and
     * their cancels do nothing.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null

    /** 处理ActivityResult */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("onActivityResult ==>>>  requestCode:${requestCode}  resultCode:${resultCode}")
        // REQUEST_CONNECT with RESULT_OK starts the tunnel unless the running flag is already set.
        // Any other result cancels the loading dialog.
        when (requestCode) {
            REQUEST_CONNECT -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (clashRunning) {
                        Log.d("clashRunning ${clashRunning}")
                    } else {
                        startClash()
                    }

                } else {
                    rxDialogShapeLoading?.cancel()
                }
            }

            CHECK_NODE_REQUEST_CODE -> {
                // A null node name means the picker returned nothing. Then nothing runs, not even
                // the proxy-mode refresh.
                val node = data?.extras?.getString("select_node_name")
                // The running flag echoed back from the picker. When true and the tunnel is down,
                // start is attempted once, after checkGlo.
                val wasRunning = data?.extras?.getBoolean("vpn_is_runing")
                Log.d("onActivityResult ==>>>  Node:${node}")
                // Trace: with a node, the tunnel down and wasRunning false, startClash runs before
                // checkGlo. With wasRunning true and the tunnel down, only the later startClash
                // runs, after checkGlo. clashRunning changes only on a broadcast, so it still
                // reads false in the second check.
                if (node != null) {
                    setNodeNameAndImg(node)
                    if (clashRunning) {
                        Log.d("clashRunning ${clashRunning}")
                    } else if (wasRunning != true) {
                        startClash()
                    }
                    checkGlo()

                    if (wasRunning == true) {
                        if (!clashRunning) {
                            startClash()
                        }
                    }
                }
            }

            Proxy_Mode_REQUEST_CODE -> {
                // The mode screen's result code is ignored; checkGlo just redraws from the shared
                // isGlo and applies it.
                checkGlo()
            }
        }
    }

    /** 启动Clash */
    private fun startClash() {
        // An expired or unset period shows the recharge dialog and returns before any coroutine
        // starts.
        if (checkExpire()) {
            if (isAdded) {
                var dialog = MaterialDialog(requireContext()).cancelable(false).cornerRadius(res = R.dimen.dp_10).show {
                    customView(R.layout.expired_recharge__layout, noVerticalPadding = true)
                }
                dialog.getCustomView().findViewById<TextView>(R.id.tv_pay_finish).setOnClickListener {
                    goNewRecharge()
                    dialog.dismiss()
                }
            }
            return
        }
        launch {
            // With no profile binder, the coroutine returns silently: no service start and no
            // feedback to the user.
            val profileBinder = UIMainActivity.profileBinder ?: return@launch
            val activeProfile = profileBinder.queryActive()
            if (activeProfile == null) {
                Log.d("startClash: 未选择")
                // With no active profile, the profile named by Conf.getClashConfName is activated.
                // If none matches, each profile is set active in turn, and UIMainActivity.newUuid
                // ends as the last one's uuid.
                profileBinder.queryAll().let { profiles ->
                    profiles.firstOrNull { it.name == Conf.getClashConfName(context) }
                        ?.let {
                            Log.d("new setactive name ${it.name}")
                            profileBinder.setActive(it)
                            UIMainActivity.newUuid = it.uuid.toString()
                            UIMainActivity.subed = true
                        } ?: profileBinder.queryAll().forEach {
                        profileBinder.setActive(it)
                        UIMainActivity.newUuid = it.uuid.toString()
                        UIMainActivity.subed = true
                    }
                }
                // The 500 ms wait runs only when the active profile was just changed above.
                delay(500)
            }
            // A null result means the service start needs no further step, so startup is reported
            // at once. A non-null intent is launched for a result. On RESULT_OK, the Starting
            // state is shown, startClashService is called a second time and the startup is
            // reported.
            val clashEnableIntent = context?.let { startClashService(it) }
            try {
                // The upload timer starts before the intent result is known. The catch stops it
                // again only when an exception escapes.
                startUpLoadTimer()
                if (clashEnableIntent == null) {
                    //无需VPN授权，直接上报启动状态
                    mainAtyVM.appStartupStatus()
                } else {
                    val result =
                        startActivityForResult(ActivityResultContracts.StartActivityForResult(), clashEnableIntent)
                    if (result.resultCode == Activity.RESULT_OK) {
                        stateChanged(Clash_Starting, true)
                        context?.let { startClashService(it) }
                        mainAtyVM.appStartupStatus()
                    }

                }

            } catch (e: Exception) {
                stopUpLoadTimer()
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true, meaning expired, when "vpn_valid_period" is missing or not positive, or lies
     * before now. A stored 0 gives true, and a period 2000 ms ahead gives false.
     */
    private fun checkExpire(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>${validPeriod}, nowTime==>${nowTime}")
            if (validPeriod < nowTime) {
                return true
            }
            return false
        }
        return true
    }

    /**
     * Switches to Main, registers a one-time callback under a fresh key, starts the lifecycle,
     * launches the contract, and suspends until the callback resumes with the result. The
     * registration is scoped by ActivityResultLifecycle().use. requireActivity throws if the
     * fragment is detached.
     */
    private suspend fun <I, O> startActivityForResult(
        contract: ActivityResultContract<I, O>,
        input: I,
    ): O {
        return withContext(Dispatchers.Main) {
            val key = nextRequestKey.getAndIncrement().toString()

            // 注册一次性回调，启动后挂起直到拿到结果
            ActivityResultLifecycle().use { lifecycle, start ->
                suspendCoroutine { continuation ->
                    requireActivity().activityResultRegistry.register(key, lifecycle, contract) {
                        continuation.resume(it)
                    }.apply { start() }.launch(input)
                }
            }
        }
    }

    /** 状态改变 */
    private fun stateChanged(state: Int, isShowToast: Boolean) {
        // Starting shows the loading dialog only when one exists and is not already showing.
        // Started and Stop cancel it and set or clear the button's selected state. The success
        // toast needs isShowToast and the fragment being added.
        Logger.i("!!!!!!!!!!:${state}")
        when (state) {
            Clash_Started -> {
                rxDialogShapeLoading?.cancel()
                acceleratedStartup.isSelected = true
                if (isShowToast && isAdded) {
                    RxToast.success(resources.getString(R.string.AccelerateSuccess))
                }
            }

            Clash_Starting -> {
                if (rxDialogShapeLoading != null) {
                    if (!rxDialogShapeLoading!!.isShowing) {
                        if (isAdded) {
                            rxDialogShapeLoading!!.setMessage(resources.getString(R.string.ConnectingInProgress))
                        }
                        rxDialogShapeLoading!!.show()
                    }
                }
            }

            Clash_Stop -> {
                rxDialogShapeLoading?.cancel()
                acceleratedStartup.isSelected = false
            }
        }
    }

    /**
     * 设置节点名字并设置图片
     */
    private fun setNodeNameAndImg(nodeName: String) {
        // Posted to Main because callers such as onActivityResult and initView may share this
        // fragment's IO-backed scope. The country words are tested in order and the first match
        // wins, so "香港 01" gets flag_china and "印度尼西亚" matches 印度 and gets flag_india. A name with
        // no match gets the generic location icon.
        launch(Dispatchers.Main) {
            nodeNameTv.text = nodeName
            //默认本地图标
            if (nodeName.contains("中国", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_china)
            } else if (nodeName.contains("香港", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_china)
            } else if (nodeName.contains("日本", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_japan)
            } else if (nodeName.contains("韩国", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_korea)
            } else if (nodeName.contains("美国", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_usa)
            } else if (nodeName.contains("德国", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_germany)
            } else if (nodeName.contains("法国", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_france)
            } else if (nodeName.contains("俄罗斯", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_russia)
            } else if (nodeName.contains("新加坡", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_singapore)
            } else if (nodeName.contains("英国", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_uk)
            } else if (nodeName.contains("澳大利亚", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_australia)
            } else if (nodeName.contains("印度", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_india)
            } else if (nodeName.contains("加拿大", ignoreCase = true)) {
                countryIv.setImageResource(R.drawable.flag_canada)
            } else {
                countryIv.setImageResource(R.drawable.ic_s_location)
            }
        }

    }

    /** 检查全局模式 */
    private fun checkGlo() {
        // The view follows the broadcast-driven isGlo; the stored "global_model" value is only
        // logged. The icon updates on the calling thread, then the one-argument checkGlo runs on
        // IO.
        val isGlobal = isGlo
        val storedGlobal = MMKV.defaultMMKV().decodeBool("global_model", false)
        Log.i("checkGlo isGlobal==>${isGlobal}, isGlobal2==>${storedGlobal}")
        setProxyModeView(isGlobal)
        launch(Dispatchers.IO) {
            // Global pins a node in GLOBAL; rule mode switches the engine to Rule with the saved node.
            checkGlo(isGlobal)
        }
    }


    private fun setProxyModeView(isGlobal: Boolean) {
        // The icon always changes, but the label changes only while the fragment is added.
        if (isGlobal) {
            ivProxyMode.setImageResource(R.drawable.ic_s_global)
            if (isAdded) {
                tvProxyMode.text = resources.getString(R.string.GlobalMode)
            }
        } else {
            ivProxyMode.setImageResource(R.drawable.smart)
            if (isAdded) {
                tvProxyMode.text = resources.getString(R.string.IntelligentMode)
            }
        }
    }

    /** 获取节点 */
    suspend fun getNodes() {
        // The session override is switched to Global and then the saved node is pinned in GLOBAL,
        // or with no saved node the first node from the subscription list.
        val selectedNodeName = MMKV.defaultMMKV().decodeString("node_select_name_key", "")
        Log.d("getNodes selected_name==>${selectedNodeName}")
        // With no saved node, the subscription URL's nodes are fetched, and the first one with a
        // non-empty name is passed to selectGlobal. Without a subscription URL or node list, or on
        // errors, nothing happens.
        if (TextUtils.isEmpty(selectedNodeName)) {
            UIMainActivity.subUrl?.let {
                mainAtyVM.getNodeOther(it, object : AsyncCallBackListener {
                    override fun suc(obj: Any?) {
                        // An unchecked cast, which throws if the callback passes null or anything
                        // that is not a list.
                        proList = obj as MutableList<ClashNodebBean>
                        if (proList != null && proList!!.isNotEmpty()) {
                            val firstNodeName = proList!![0].name
                            if (!TextUtils.isEmpty(firstNodeName)) {

                                // Launched on GlobalScope, detached from this fragment's scope,
                                // from inside the callback.
                                GlobalScope.launch(Dispatchers.IO) {

                                    selectGlobal(firstNodeName!!)
                                }
                            }
                        }
                    }

                    override fun err(cause: String, e: Exception) {
                    }

                    override fun faild(response: Response) {
                    }
                })
            }
        } else
            UIMainActivity.clashBinder?.also {
                // Saved node: the mode is patched to Global first, and the GLOBAL selector is
                // patched afterwards, because the GLOBAL group must exist before it can be
                // selected.
                val override = it.queryOverride(Clash.OverrideSlot.Session)
                override.mode = TunnelState.Mode.Global
                it.patchOverride(Clash.OverrideSlot.Session, override)
                delay(3000)
                // i in 0..3 allows four checks one second apart. In the worst case, 3000 + 4 ×
                // 1000 = 7000 ms pass before patchSelector, which then runs whether or not
                // "GLOBAL" ever showed up first.
                for (i in 0..3) {
                    val names = it.queryProxyGroupNames(false)
                    if (names.isNotEmpty() && names[0] == "GLOBAL") {
                        Log.d("repeat end")
                        break
                    }
                    Log.d("repeat agent")
                    delay(1000)
                }

                it.patchSelector("GLOBAL", selectedNodeName!!)
            }


    }

    /**
     * 设置账号到期时间
     */

    fun setExpireDate() {
        // Expired and added: red text with AccountExpired; expired and detached: "--". Otherwise
        // the period is formatted from the stored "languageInfo". "English" gives MM/dd/yyyy
        // HH:mm, and any other non-empty value gives the Chinese pattern in the default locale.
        // When it is empty, the system locale's language "en" picks the English form. Both sides
        // of each SDK check build the same formatter.
        val isExpire = checkExpire()
        val expirationTime = if (isExpire) {
            if (isAdded) {
                context?.let {
                    tvExpirationTime.setTextColor(ContextCompat.getColor(it, R.color.red))
                }
                resources.getString(R.string.AccountExpired)
            } else {
                "--"
            }
        } else {
            val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            MMKV.defaultMMKV().decodeString("languageInfo", "").let {
                return@let if (!it.isNullOrEmpty()) {
                    when (it) {
                        "English" -> {
                            val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                            } else {
                                SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                            }
                            sdf.format(validPeriod)
                        }

                        else -> {
                            val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                            } else {
                                SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                            }
                            sdf.format(validPeriod)
                        }
                    }
                } else {
                    if (resources.configuration.locale.language == "en") {
                        val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        } else {
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        }
                        sdf.format(validPeriod)
                    } else {
                        val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        } else {
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        }
                        sdf.format(validPeriod)
                    }
                }
            }
        }
        tvExpirationTime.text = expirationTime
    }

    /**
     *跳转到新充值界面
     **/
    private fun goNewRecharge() {
        // Hands recharge to the host's goBackupRechargeWeb, and does nothing while detached.
        if (activity != null) {
            (activity as UIMainActivity).goBackupRechargeWeb()
        }
    }

    override fun onResume() {
        super.onResume()
        // lifecycleScope runs on the main thread, so the button is redrawn from the shared flag
        // there, without a toast, each time the fragment resumes.
        lifecycleScope.launch {
            Log.d("clashRunning==>${clashRunning}")
            if (clashRunning) {
                stateChanged(Clash_Started, false)
            } else {
                stateChanged(Clash_Stop, false)
            }
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        // The view model is scoped to this fragment, so each fragment instance gets its own
        // MainAtyVM. observe links it to this fragment, and the notice request's response is
        // handled in httpSuccess under GetRuningNotice.
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        observe(this, mainAtyVM)
        mainAtyVM.getRuningNoticeInfo()
        // Registered here each time, paired with the unregister in onDestroyView. If they fall out
        // of pairing, a second register leaks the receiver, and a lone unregister throws.
        registerClashReceiver()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // requireContext is still valid here because onDestroyView runs before the fragment
        // detaches.
        requireContext().unregisterReceiver(clashReceiver)
    }

    private fun showBingDialogChoose() {
        // The chosen binding type is passed to BandPhoneActivity as the "isPhone" extra.
        val dialogBandChoose = DialogBandChoose(requireActivity())
        dialogBandChoose.setOnBandClickListener(object :
            DialogBandChoose.OnBandClickListener {
            override fun onBandClick(isPhone: Boolean) {
                val bandIntent = Intent(CommonUtils.getApp(), BandPhoneActivity::class.java)
                bandIntent.putExtra("isPhone", isPhone)
                startActivity(bandIntent)
            }
        })
        dialogBandChoose.show()
    }

    /**
     * Inner, so it can reach the views, the loading dialog and the companion flags. It runs on the
     * main thread, since it is registered without a Handler. STARTED marks the tunnel running and
     * applies the proxy mode, STOPPED clears the flag and stops the upload timer, REQUEST_STOP
     * shows the disconnecting dialog, and the Glo action stores the mode.
     */
    inner class ClashReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("action==>${intent?.action}")
            when (intent?.action) {
                Intents.ACTION_CLASH_STARTED -> {
                    rxDialogShapeLoading?.cancel()
                    acceleratedStartup.isSelected = true
                    clashRunning = true
                    if (isAdded) {
                        RxToast.success(resources.getString(R.string.AccelerateSuccess))
                    }
                    // Applies the current isGlo to the new tunnel as soon as it is up.
                    checkGlo()
                }

                Intents.ACTION_CLASH_STOPPED -> {
                    rxDialogShapeLoading?.cancel()
                    acceleratedStartup.isSelected = false
                    clashRunning = false
                    stopUpLoadTimer()
                }

                Intents.ACTION_CLASH_REQUEST_STOP -> {
                    Log.d("ACTION_CLASH_REQUEST_STOP")
                    if (rxDialogShapeLoading != null) {
                        if (!rxDialogShapeLoading!!.isShowing) {
                            if (isAdded) {
                                rxDialogShapeLoading!!.setMessage(resources.getString(R.string.Disconnecting))
                            }
                            rxDialogShapeLoading!!.show()
                        }
                    }
                }

                Intents.ACTION_Glo_Mode -> {
                    // The !! holds because this branch matched a non-null intent's action. A
                    // missing extra reads as false, that is rule mode, and the view changes only
                    // on the next checkGlo.
                    val mode = intent!!.getBooleanExtra("mode", false)
                    Log.d("ACTION_Glo_Mode mode==>${mode}")
                    isGlo = mode
                }
            }
        }

    }
}
