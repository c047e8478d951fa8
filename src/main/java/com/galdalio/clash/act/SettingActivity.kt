/*
 * Drives the settings screen: each row opens another screen or starts one of three flows, and the
 * activity waits on callbacks for their results. The repair flow clears the VPN profiles through
 * the profile binder held by UIMainActivity on a background coroutine, then rebuilds one
 * subscription profile in setSub2 while startTimer runs beside it; finishInit cancels that timer,
 * and errInit reports a timeout. The log upload flow checks storage access and asks the view model
 * for upload parameters. It then continues in httpSuccess, which hands temporary credentials to
 * uploadForAliOss. The language flow builds a three-item list for a bottom sheet; on a new choice
 * it stores the choice in MMKV and restarts the app from SplashActivity.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.pelvarel.vpn.common.log.Log as VpnLog
import com.pelvarel.vpn.service.model.Profile
import com.pelvarel.vpn.service.remote.IFetchObserver
import com.pelvarel.vpn.service.remote.IProfileManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.MainAtyVM

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SettingActivity : BaseActivity() {
    private lateinit var aiBack: AppCompatImageView
    private lateinit var mainAtyVM: MainAtyVM
    /**
     * Holds the countdown started by startTimer so that finishInit can cancel it; it stays null
     * until the first repair starts the timer.
     */
    private var timerJob: Job? = null
    lateinit var tv_proxy_model: TextView
    var upErrorLogLoading: RxDialogShapeLoading? = null
    /**
     * Counts down from 5 to 0 while startTimer runs; within this activity it is only decremented
     * and logged.
     */
    var getNodeTimeOutNum = 5//获取节点列表超时次数
    private lateinit var llUpErrorLog: LinearLayout
    private lateinit var llInstallApplication: LinearLayout
    private lateinit var llLanguageSwitching: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.gray_EFEFEF)
        // The light status bar flag draws dark status icons, so they stay visible on the light
        // gray bar colour set above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_setting)
        initView()
        // The view model is created after initView. That order works because the click handlers
        // read mainAtyVM only when tapped, and taps come after onCreate has returned.
        mainAtyVM = ViewModelProvider(this)[MainAtyVM::class.java]
        // Registers this activity with mainAtyVM; the http overrides below handle the states of
        // its requests, including the UploadParameters reply.
        observe(this, mainAtyVM)
    }

    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener { finish() }
        tv_proxy_model = findViewById(R.id.tv_proxy_model)
        //代理模式
        findViewById<View>(R.id.ll_proxy_mode).setOnClickListener {
            startActivity(
                Intent(
                    this, ProxyModeActivity::class.java
                )
            )
        }
        //修改密码
        findViewById<View>(R.id.ll_change_psw).setOnClickListener {
            startActivity(
                Intent(
                    this, ChangePwdActivity::class.java
                )
            )
        }
        //隐私政策
        findViewById<View>(R.id.ll_yszc).setOnClickListener {
            startActivity(Intent(this, AgreementAndPrivacyActivity::class.java).also { intent ->
                intent.putExtra("agreement", "privacy_agreement")
            })
        }
        //服务条款
        findViewById<View>(R.id.ll_fwtk).setOnClickListener {
            startActivity(Intent(this, AgreementAndPrivacyActivity::class.java).also { intent ->
                intent.putExtra("agreement", "user_agreement")
            })
        }
        //一键修复
        findViewById<View>(R.id.ll_chushihua).setOnClickListener {
            // Repair needs a subscription URL; with none, the tap does nothing and no loading
            // dialog appears.
            if (TextUtils.isEmpty(UIMainActivity.subUrl)) {
                return@setOnClickListener
            }
            var loadingText =
                resources.getString(R.string.UnderRepair)
            showLoading(loadingText, this@SettingActivity)
            // Runs on the IO dispatcher so the profile manager calls and the pauses stay off the
            // main thread; UI updates come back through runOnUiThread in finishInit and errInit.
            launch(Dispatchers.IO) {
                // If no profile binder is bound yet, the repair ends as errInit reports it.
                var pm = UIMainActivity.profileBinder ?: return@launch errInit()
                // Every existing profile is removed first, whatever its name; setSub2 later also
                // removes any profile not named by Conf.getClashConfName.
                pm.queryAll().forEach { profile ->
                    VpnLog.d("setting profile delete ==>${profile.name}")
                    pm.delete(profile.uuid)
                }
                delay(1000)
                // subUrl is a shared static that is checked again after the one-second pause. If
                // it is empty by then, the flow ends through errInit without starting the timer.
                if (UIMainActivity.subUrl != null && UIMainActivity.subUrl!!.isNotEmpty()) {
                    // The timer starts before setSub2, so a setSub2 that never reaches finishInit
                    // is still reported after about five seconds.
                    startTimer()
                    setSub2(UIMainActivity.subUrl!!, pm)
                } else errInit()
            }
        }
        //上传错误日志文件
        llUpErrorLog = findViewById(R.id.llUpErrorLog)
        llUpErrorLog.setOnClickListener {
            // From Android 11 (API R) onward, this path needs all-files access, checked with
            // isExternalStorageManager; older versions go through the runtime permission request
            // in checkPermission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    val loadingText =
                        resources.getString(R.string.UploadingInProgress)
                    showLoading(loadingText, this@SettingActivity)
                    // Crash logs are read from the app-specific external directory CrashLog;
                    // getExternalFilesDir returns null when shared storage is unavailable.
                    val fileText = getExternalFilesDir("CrashLog")
                    if (fileText != null) {
                        if (DataUtils.getAllFilePath(
                                fileText.path
                            ).isNotEmpty()
                        ) {
                            // Only requests the upload parameters; the loading dialog stays up
                            // until httpSuccess or httpFailure runs.
                            mainAtyVM.getUploadParameters()
                        } else {
                            Log.i("checkPermission", "allFilePath is empty")
                            hideLoading()
                            RxToast.info(resources.getString(R.string.NoErrorLogs))
                        }
                    } else {
                        hideLoading()
                        RxToast.error(resources.getString(R.string.NoErrorLogs))
                    }
                } else {
                    // 没有权限，请求权限
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                    // Sends the user to the system all-files access screen; after granting it
                    // there, they must tap the row again.
                    hideLoading()
                }
            } else {
                checkPermission()
            }
        }

        llInstallApplication = findViewById(R.id.llInstallApplication)
        llInstallApplication.setOnClickListener {
            startActivity(Intent(this, InstallApplicationActivity::class.java))
        }
        llLanguageSwitching = findViewById(R.id.llLanguageSwitching)
        llLanguageSwitching.setOnClickListener {
            // The stored value is Chinese-CN, Chinese-HK or English, as written by updateActivity.
            // An empty value means no choice was ever saved, so the system locale decides which
            // item is marked current.
            val language: String? =
                MMKV.defaultMMKV().decodeString("languageInfo", "")
            val languageInfoList: MutableList<LanguageInfoEntity> = ArrayList()
            if (language.isNullOrEmpty()) {
                val config = resources.configuration // 获取设置对象
                var systemLanguage = config.locale.language
                var country = config.locale.country
                // Without a saved choice, an English system language marks item 3 and Chinese with
                // country HK marks item 2; any other locale marks item 1. For example, a zh-TW
                // device marks simplified Chinese as current, because only HK is matched.
                if (systemLanguage == "en") {
                    // The first argument becomes the id that onItemClick switches on, and the last
                    // marks the entry as the current language.
                    val languageInfoEntity1 = LanguageInfoEntity(
                        1, "中文简体", "Chinese CN", false
                    )
                    val languageInfoEntity2 = LanguageInfoEntity(
                        2, "中文繁体", "Traditional Chinese(Hong Kong)", false
                    )
                    val languageInfoEntity3 = LanguageInfoEntity(
                        3, "English", "Current language", true
                    )
                    languageInfoList.add(languageInfoEntity1)
                    languageInfoList.add(languageInfoEntity2)
                    languageInfoList.add(languageInfoEntity3)
                } else if (systemLanguage == "zh" && country == "HK") {
                    val languageInfoEntity1 = LanguageInfoEntity(
                        1, "中文简体", "中文簡體", false
                    )
                    val languageInfoEntity2 = LanguageInfoEntity(
                        2, "中文繁体", "當前語言", true
                    )
                    val languageInfoEntity3 = LanguageInfoEntity(
                        3, "English", "英语", false
                    )
                    languageInfoList.add(languageInfoEntity1)
                    languageInfoList.add(languageInfoEntity2)
                    languageInfoList.add(languageInfoEntity3)
                } else {
                    val languageInfoEntity1 = LanguageInfoEntity(
                        1, "中文简体", "当前语言", true
                    )
                    val languageInfoEntity2 = LanguageInfoEntity(
                        2, "中文繁体", "中文繁体", false
                    )
                    val languageInfoEntity3 = LanguageInfoEntity(
                        3, "English", "英文", false
                    )
                    languageInfoList.add(languageInfoEntity1)
                    languageInfoList.add(languageInfoEntity2)
                    languageInfoList.add(languageInfoEntity3)
                }
            } else {
                // A stored value other than the three known keys leaves the list empty, so the
                // bottom sheet opens with no items.
                when (language) {
                    "Chinese-CN" -> {
                        val languageInfoEntity1 = LanguageInfoEntity(
                            1, "中文简体", "当前语言", true
                        )
                        val languageInfoEntity2 = LanguageInfoEntity(
                            2, "中文繁体", "中文繁体", false
                        )
                        val languageInfoEntity3 = LanguageInfoEntity(
                            3, "English", "英文", false
                        )
                        languageInfoList.add(languageInfoEntity1)
                        languageInfoList.add(languageInfoEntity2)
                        languageInfoList.add(languageInfoEntity3)
                    }
                    "Chinese-HK" -> {
                        val languageInfoEntity1 = LanguageInfoEntity(
                            1, "中文简体", "中文簡體", false
                        )
                        val languageInfoEntity2 = LanguageInfoEntity(
                            2, "中文繁体", "當前語言", true
                        )
                        val languageInfoEntity3 = LanguageInfoEntity(
                            3, "English", "英语", false
                        )
                        languageInfoList.add(languageInfoEntity1)
                        languageInfoList.add(languageInfoEntity2)
                        languageInfoList.add(languageInfoEntity3)
                    }
                    "English" -> {
                        val languageInfoEntity1 = LanguageInfoEntity(
                            1, "中文简体", "Chinese-CN", false
                        )
                        val languageInfoEntity2 = LanguageInfoEntity(
                            2, "中文繁体", "Traditional Chinese(Hong Kong)", false
                        )
                        val languageInfoEntity3 = LanguageInfoEntity(
                            3, "English", "Current language", true
                        )
                        languageInfoList.add(languageInfoEntity1)
                        languageInfoList.add(languageInfoEntity2)
                        languageInfoList.add(languageInfoEntity3)
                    }
                }
            }

            showBottomDialog(languageInfoList)
        }
    }

    // 底部弹框
    private fun showBottomDialog(languageInfoList: MutableList<LanguageInfoEntity>) {
        val dialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        val view: View = View.inflate(this, R.layout.language_switching_layout, null)
        dialog.setContentView(view)
        val imageView = view.findViewById<View>(R.id.IVClose)
        dialog.show()
        imageView.setOnClickListener {
            dialog.dismiss()
        }

        // dialog.findViewById searches the content view set above; the !! throws if that layout
        // has no RvLanguage view.
        val rvRecyclerView: RecyclerView = dialog.findViewById(R.id.RvLanguage)!!
        rvRecyclerView.layoutManager = LinearLayoutManager(this)
        val languageAdapter = LanguageAdapter()
        languageAdapter.notifyAdapter(languageInfoList, this)
        rvRecyclerView.adapter = languageAdapter

        val config: Configuration = resources.configuration // 获取设置对象
        languageAdapter.setListener(object : LanguageAdapter.onItemClickListener {
            override fun onItemClick(languageInfoList: MutableList<LanguageInfoEntity>, position: Int) {
                val languageItem = languageInfoList[position]
                // Tapping the item already marked current only closes the sheet; a new choice
                // switches the locale and restarts the app.
                if (languageItem.isChoose == false) {
                    when (languageItem.id) {
                        1 -> {
                            languageItem.isChoose=(true)
                            // This changes the configuration object taken from resources;
                            // updateActivity sets the locale again and applies it with
                            // updateConfiguration.
                            config.locale = Locale.CHINA // 简体中文
                            updateActivity("Chinese-CN", Locale.CHINA)
                            Toast.makeText(this@SettingActivity, "切换为简体中文！", Toast.LENGTH_SHORT)
                                .show()
                        }
                        2 -> {
                            languageItem.isChoose=(true)
                            config.locale = Locale("zh", "HK") // 繁体
                            updateActivity("Chinese-HK", Locale("zh", "HK"))
                            Toast.makeText(
                                this@SettingActivity, "切換爲中文繁體！", Toast.LENGTH_SHORT
                            ).show()
                        }
                        3 -> {
                            languageItem.isChoose=(true)
                            config.locale = Locale.ENGLISH
                            updateActivity("English", Locale.ENGLISH)
                            Toast.makeText(this@SettingActivity, "Switch to English！", Toast.LENGTH_SHORT)
                                .show()

                        }
                    }
                }
                // Runs after every tap, whether or not the language changed.
                dialog.dismiss()
            }

        })
    }

    // 切换语言
    fun updateActivity(language: String, locale: Locale) {
        // The key is saved before the restart, so the next launch and the language dialog both
        // read the new choice.
        MMKV.defaultMMKV().encode("languageInfo", language)
        val dm: DisplayMetrics = resources.displayMetrics
        val config: Configuration = resources.configuration
        config.locale = locale // 设置语言类型
        // updateConfiguration applies the locale to this process's resources, so the restarted
        // screens load their strings in that language.
        resources.updateConfiguration(config, dm)
        startActivity(Intent(this@SettingActivity, SplashActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK removes every existing activity, so all screens are rebuilt
            // from SplashActivity in the new language; finish then closes this one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        // Any failed request only closes the loading dialog, with no message shown.
        hideLoading()
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        // Only the UploadParameters reply is handled here; successes for other request types pass
        // through without effect.
        if (httpStatus.reqType == HttpReqType.UploadParameters) {
            val rsp = httpStatus.rsp as UploadParamData
            // 1000 is the success code this check expects; any other code closes the loading
            // dialog.
            if (rsp.code == 1000) {
                // The log list is read again here rather than reused from the tap.
                val fileText = getExternalFilesDir("CrashLog")
                if (fileText != null) {
                    val allFilePath = DataUtils.getAllFilePath(
                        fileText.path
                    )
                    if (rsp.data != null && allFilePath.isNotEmpty()) {
                        // The object key joins the saved username and a timestamp; for user amy at
                        // 09:05:07, it ends in amy_ followed by the yyyyMMdd date and 090507.txt.
                        // The kk pattern counts hours from 1 to 24, so midnight prints as 24, not
                        // 00.
                        var name = MMKV.defaultMMKV().decodeString("remember_username", "")!!
                        val formatter = SimpleDateFormat(
                            "yyyyMMddkkmmss", Locale.getDefault()
                        )
                        val timeString = formatter.format(Date())
                        uploadForAliOss(
                            rsp.data, allFilePath, "app/errlog/$name" + "_$timeString.txt"
                        )
                    }
                }
            } else {
                hideLoading()
            }
        }
    }

    private fun checkPermission() {
        // Asks for all-files access and the storage permission group in one request; XXPermissions
        // reports the outcome through the callback below.
        XXPermissions.with(this).permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .permission(Permission.Group.STORAGE).request(object : OnPermissionCallback {
                override fun onGranted(
                    permissions: MutableList<String>, allGranted: Boolean
                ) {
                    // A partial grant (allGranted false) does nothing; only a full grant goes on
                    // to the same file check as the API R branch.
                    if (allGranted) {
                        val loadingText =
                            resources.getString(R.string.UploadingInProgress)
                        showLoading(loadingText, this@SettingActivity)
                        val fileText = getExternalFilesDir("CrashLog")
                        if (fileText != null) {
                            if (DataUtils.getAllFilePath(
                                    fileText.path
                                ).isNotEmpty()
                            ) {
                                mainAtyVM.getUploadParameters()
                            } else {
                                hideLoading()
                                RxToast.info(resources.getString(R.string.NoErrorLogs))
                            }
                        } else {
                            hideLoading()
                            RxToast.error(
                                resources.getString(R.string.ReadPermissionsDenied)
                            )
                        }
                    }
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    // When the user chose not to be asked again, the app's permission settings
                    // page is opened so access can be granted there.
                    if (doNotAskAgain) {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        XXPermissions.startPermissionActivity(
                            this@SettingActivity.applicationContext, permissions
                        )
                        hideLoading()
                    } else {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        hideLoading()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        val mmkv = MMKV.defaultMMKV()
        // Read on every resume, so the label reflects a change made in ProxyModeActivity once the
        // user comes back.
        if (mmkv.decodeBool("global_model", false)) {
            tv_proxy_model.text = resources.getString(R.string.GlobalMode)
        } else {
            tv_proxy_model.text = resources.getString(R.string.RoutingMode)
        }
    }

    /**
     * Suspends through delay, so it must run in a coroutine; the repair handler calls it from its
     * IO coroutine, passing the profile binder.
     */
    suspend fun setSub2(url: String, pm: IProfileManager) {
        VpnLog.d("setSub2 2")
        // Keeps only profiles whose name equals Conf.getClashConfName and deletes the rest.
        pm.queryAll().forEach { profile ->
            if (profile.name != Conf.getClashConfName(MainApplication.app)) {
                VpnLog.d("setSub2 delete ==>${profile.name}")
                pm.delete(profile.uuid)
            }
        }

        var profile = pm.queryActive()
        VpnLog.d("setSub2 4")
        // An existing active profile is set active again and recorded in UIMainActivity. The
        // method then returns before any new profile is created or fetched.
        if (profile != null) {
            VpnLog.d("new main actname==>${profile.name}")
            pm.setActive(profile)
            UIMainActivity.newUuid = profile.uuid.toString()
            UIMainActivity.subed = true
            VpnLog.d("setSub2 setActive end")
            finishInit()
            return
        }
        // With no active profile, a URL-type profile named by Conf.getClashConfName is created and
        // then read back by its uuid after a half-second pause.
        var uuid =
            pm.create(Profile.Type.Url, Conf.getClashConfName(MainApplication.app))
        delay(500)
        profile = pm.queryByUUID(uuid)
        // If the new profile cannot be read back, the flow ends through finishInit, which cancels
        // the timer and shows the completion message; UIMainActivity is left unchanged.
        if (profile == null) {
            finishInit()
            return
        }
        pm.setActive(profile)
        // The profile is made active and then patched with the subscription URL. The last argument
        // is 1800 * 1000 = 1,800,000, which as milliseconds is 30 minutes.
        pm.patch(profile.uuid, profile.name, url, 1800 * 1000)

        // The observer only logs each fetch status as JSON, together with its progress; finishInit
        // runs right after commit, without waiting on it.
        val iFetchObserver = IFetchObserver {
            Log.d(
                Conf.TAG,
                "new updateStatus: ${Gson().toJson(it.args)}, pro==>${it.progress}"
            )
        }
        // The same uuid goes to commit and into UIMainActivity.newUuid, and subed marks the
        // subscription as done.
        pm.commit(profile.uuid, iFetchObserver)
        UIMainActivity.newUuid = profile.uuid.toString()
        UIMainActivity.subed = true
        finishInit()
    }

    private fun finishInit() {
        // Cancelling the countdown stops startTimer from calling errInit after a finished repair;
        // the safe call covers a timerJob that was never set.
        timerJob?.cancel()//取消计时器
        // Called from the IO coroutine, so the UI work is posted to the main thread.
        runOnUiThread {
            hideLoading()
            RxToast.info(resources.getString(R.string.RepairCompletedInit))
        }
    }

    private fun errInit() {
        // Used when the binder or the URL is missing and also when the countdown ends, so all
        // these cases show the same timeout message.
        runOnUiThread {
            hideLoading()
            RxToast.error(resources.getString(R.string.FixTimeout))
        }
    }

    /**
     * This gives a countdown of five one-second ticks. If finishInit has not cancelled timerJob
     * within about five seconds, errInit hides the loading dialog and reports a timeout.
     * getNodeTimeOutNum is reset to 5 at each start and counts down to 0.
     */
    fun startTimer() {
        getNodeTimeOutNum = 5
        // Uses the activity's own launch with no dispatcher given, unlike the IO launch in the
        // repair handler.
        timerJob = launch {
            for (i in 0 until 5) {
                getNodeTimeOutNum -= 1
                VpnLog.d("GetNodeTimeOutNum==>$getNodeTimeOutNum")
                delay(1000)
            }
            errInit()
        }
    }

    private fun uploadForAliOss(data: ParamData, filePath: List<String>, objectKey: String) {
        // Builds the client from the temporary STS credentials in the upload parameters; null
        // credential fields are passed through as null.
        val provider = OSSStsTokenCredentialProvider(
            data.credentials?.accessKeyId,
            data.credentials?.accessKeySecret,
            data.credentials?.securityToken
        )
        // A missing endpoint in the reply falls back to the fixed default given here.
        val client = OSSClient(applicationContext, data.endpoint ?: "oss-cn-hongkong.aliyuncs.com", provider)
        // Only the first path in filePath is uploaded and, on success, deleted; httpSuccess calls
        // this only when the list is not empty.
        Log.i("uploadForAliOss", "filePath::::" + filePath.get(0))
        val put = PutObjectRequest("galdalio", objectKey, filePath.get(0))
        // 异步上传时可以设置进度回调

        put.setProgressCallback { request, currentSize, totalSize ->
            Log.d(
                "PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize
            )
        }
        // asyncPutObject returns at once; both callbacks post their UI work with runOnUiThread.
        val task = client.asyncPutObject(
            put,
            object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult) {
                    // 上传成功后删除本地日志文件
                    if (result.statusCode == 200) {
                        // The local file is removed only on HTTP status 200; the success message
                        // is shown for any status that reaches onSuccess.
                        DataUtils.deleteFile(filePath.get(0))
                    }
                    runOnUiThread {
                        hideLoading()
                        RxToast.info(resources.getString(R.string.LogUploadedSuccessfully))
                    }
                    Log.d("PutObjectRequest", request.toString())
                    Log.d("PutObjectResult", result.toString())
                    Log.d("PutObject", "UploadSuccess")
                    Log.d("ETag", result.eTag)
                    Log.d("RequestId", result.requestId)
                }

                override fun onFailure(
                    request: PutObjectRequest?, clientException: ClientException, serviceException: ServiceException
                ) {
                    // On failure the local log file is kept, so it is found again the next time
                    // the row is tapped.
                    runOnUiThread {
                        hideLoading()
                        RxToast.error(resources.getString(R.string.LogUploadedFiler))
                    }
                    clientException.printStackTrace()
                    Log.e("ErrorCode", serviceException.errorCode)
                    Log.e("RequestId", serviceException.requestId)
                    Log.e("HostId", serviceException.hostId)
                    Log.e("RawMessage", serviceException.rawMessage)
                }
            })
    }

}
