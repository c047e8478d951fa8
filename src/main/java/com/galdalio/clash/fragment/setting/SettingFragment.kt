/*
 * Settings tab of the main screen: it shows the account's identity and expiry, and sends each row
 * tap to another screen, a dialog or a network request. Requests made through the fragment's view
 * model return through httpSuccess and httpFailure, which chain further steps. A sign-in leads to
 * a login check, a later expiry leads to a node fetch, and the node response re-subscribes the
 * proxy profile through setSub2. The repair row runs setSub2 alongside a five-second timer that
 * reports a timeout unless finishInit cancels it first. Background work runs on the fragment's own
 * IO scope, which onDestroy cancels, and the chosen language is stored under "languageInfo" and
 * read back for both the date format and the language list.
 */
package com.galdalio.clash.fragment.setting

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.pelvarel.vpn.service.remote.IProfileManager
import com.pelvarel.vpn.service.model.Profile
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.AgreementAndPrivacyActivity
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.InstallApplicationActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.LossPreventionActivity
import com.galdalio.clash.act.ShareActivity
import com.galdalio.clash.act.SplashActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.conf.Conf
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.LanguageInfoEntity
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.fragment.home.HomeFragment
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ParamData
import com.galdalio.clash.net.http.entity.SubscriptionRsp
import com.galdalio.clash.net.http.entity.UploadParamData
import com.galdalio.clash.net.http.entity.VipSignRsp
import com.galdalio.clash.net.http.entity.VipSignRspData
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.DataUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.LanguageAdapter
import com.galdalio.clash.view.dialog.DialogNotice
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.MainAtyVM
import com.galdalio.clash.webview.BZYWebViewKeFu
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The fragment is itself a coroutine scope on Dispatchers.IO, so plain launch calls here run off
 * the main thread, and any UI work from them must be posted back, as errInit and finishInit do.
 */
class SettingFragment : BaseFragment(),CoroutineScope by CoroutineScope(Dispatchers.IO){
    /**
     * Read afresh on each access by casting the host activity, so it throws if the fragment is
     * detached or hosted by another activity type.
     */
    private val fragments get() = (requireActivity() as UIMainActivity).fragments

    /**
     * Handle of the repair countdown started by startTimer; finishInit cancels it so the timeout
     * toast does not follow a completed repair.
     */
    private var timerJob: Job? = null
    /**
     * Created lazily by showLoading and reused for every later message, so it stays tied to the
     * context passed on the first call.
     */
    private var baseLoading : RxDialogShapeLoading ? = null
    /**
     * Seconds left in the repair countdown; startTimer resets it to 5 on each call, and it is only
     * logged, since the loop count decides when the timeout fires.
     */
    private var getNodeTimeOutNum = 5

    override fun init(titleBarRl: RelativeLayout,
                      backIv: ImageView,
                      moreIv: TextView,
                      titleTv: TextView,
                      container: FrameLayout
    ) {
        titleBarRl.visibility = View.GONE
        titleTv.visibility = View.GONE
        backIv.visibility = View.GONE

        val view: View = View.inflate(CommonUtils.getApp(), R.layout.setting_fragment_layout, null)
        // initView must run before initLanguage, because initLanguage writes to tvVersion,
        // userIdentityNumberCopy, tvSignIn and tvExitLog, which are lateinit fields assigned in
        // initView; the reverse order would throw on first access.
        initView(view)
        initLanguage(view)
        container.addView(view)

    }

    /**
     * Sets every label from the activity's resources when the view is built, so after
     * updateActivity changes the locale and the task restarts, the rebuilt view shows the new
     * strings.
     */
    private fun initLanguage(view:View){
        // The version text is the edition label followed by a fixed build string written here, not
        // a value read from the package.
        tvVersion.text = requireActivity().resources.getString(R.string.edition) + "1.0.3.6.release.1056"
        userIdentityNumberCopy.text = requireActivity().resources.getString(R.string.copy)
        view.findViewById<TextView>(R.id.expirationTimeStr).text = requireActivity().resources.getString(R.string.expire_date)
        view.findViewById<TextView>(R.id.tvVip).text = requireActivity().resources.getString(R.string.vip_recharge)
        view.findViewById<TextView>(R.id.tvVipStr).text = requireActivity().resources.getString(R.string.RechargeDiscount)
        view.findViewById<TextView>(R.id.tvNotice).text = requireActivity().resources.getString(R.string.notice)
        view.findViewById<TextView>(R.id.tvNoticeStr).text = requireActivity().resources.getString(R.string.newNotice)
        view.findViewById<TextView>(R.id.tvChangePsw).text = requireActivity().resources.getString(R.string.change_password)
        view.findViewById<TextView>(R.id.tvChangePswStr).text = requireActivity().resources.getString(R.string.change_password)
        view.findViewById<TextView>(R.id.tvFDS).text = requireActivity().resources.getString(R.string.PreventLoss)
        view.findViewById<TextView>(R.id.tvFDSStr).text = requireActivity().resources.getString(R.string.PreventLoss)
        view.findViewById<TextView>(R.id.tvShare).text = requireActivity().resources.getString(R.string.share)
        view.findViewById<TextView>(R.id.tvShareStr).text = requireActivity().resources.getString(R.string.SharingDuration)
        view.findViewById<TextView>(R.id.tvkefu).text = requireActivity().resources.getString(R.string.kefu)
        view.findViewById<TextView>(R.id.tvInit).text = requireActivity().resources.getString(R.string.InitializationRepair)
        view.findViewById<TextView>(R.id.tvInitStr).text = requireActivity().resources.getString(R.string.InitializationRepairStr)
        view.findViewById<TextView>(R.id.tvExit).text = requireActivity().resources.getString(R.string.exit)
        view.findViewById<TextView>(R.id.tvExitStr).text = requireActivity().resources.getString(R.string.exitTxt)
        view.findViewById<TextView>(R.id.tvTermsService).text = requireActivity().resources.getString(R.string.ServiceTerms)
        view.findViewById<TextView>(R.id.tvTermsServiceStr).text = requireActivity().resources.getString(R.string.TermsOfService)
        view.findViewById<TextView>(R.id.tvPrivacyPolicy).text = requireActivity().resources.getString(R.string.PrivacyPolicy)
        view.findViewById<TextView>(R.id.tvPrivacyPolicyStr).text = requireActivity().resources.getString(R.string.PrivacyOfPolicy)
        view.findViewById<TextView>(R.id.tvUploadErrorLog).text = requireActivity().resources.getString(R.string.UploadErrorLog)
        view.findViewById<TextView>(R.id.tvUploadErrorLogStr).text = requireActivity().resources.getString(R.string.UploadErrorLog)
        view.findViewById<TextView>(R.id.tvSubApplicationProxy).text = requireActivity().resources.getString(R.string.SubApplicationProxy)
        view.findViewById<TextView>(R.id.tvSubApplicationProxyStr).text = requireActivity().resources.getString(R.string.SubApplicationProxyStr)
        view.findViewById<TextView>(R.id.tvLanguageSwitching).text = requireActivity().resources.getString(R.string.LanguageSwitching)
        view.findViewById<TextView>(R.id.tvLanguageSwitchingStr).text = requireActivity().resources.getString(R.string.LanguageSwitchingStr)
        view.findViewById<TextView>(R.id.tvTelegram).text = requireActivity().resources.getString(R.string.telegram)
        view.findViewById<TextView>(R.id.tvTelegramStr).text = requireActivity().resources.getString(R.string.TelegramStr)
        tvSignIn.text = requireActivity().resources.getString(R.string.SignIn)
        tvExitLog.text = requireActivity().resources.getString(R.string.exit)

    }

    /**
     * Bound in initView; reading any of these lateinit fields before initView has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var userIdentityNumberCopy : TextView
    private  lateinit var clTopUp : ConstraintLayout

    private lateinit var userIdentity : TextView
    private lateinit var userIdentityNumber : TextView
    private  lateinit var expirationTime : TextView
    private lateinit var clNotice : ConstraintLayout
    private  lateinit var clTermsService : ConstraintLayout
    private lateinit var clPrivacyPolicy : ConstraintLayout
    private lateinit var clShare : ConstraintLayout
    private lateinit var clCustomerService : ConstraintLayout
    private lateinit var clPreventLoss : ConstraintLayout
    private lateinit var clExit : ConstraintLayout

    private lateinit var clChangePsw : ConstraintLayout
    private lateinit var initializationRepair : ConstraintLayout
    private lateinit var tvSignIn : TextView
    private lateinit var clUploadErrorLog : ConstraintLayout
    private lateinit var clSubApplicationProxy : ConstraintLayout
    private lateinit var clApplicationLanguage : ConstraintLayout
    private lateinit var clTelegraph : ConstraintLayout
    private lateinit var tvExitLog : TextView
    private lateinit var tvVersion : TextView

    /**
     * Binds the views, fills in the identity and expiry, and attaches one click handler per
     * settings row; the handlers that need the network call mainAtyVM, which is assigned in
     * onActivityCreated.
     */
    private fun initView(view: View){
        clTopUp = view.findViewById(R.id.clTopUp)
        userIdentity = view.findViewById(R.id.userIdentity)
        userIdentityNumber = view.findViewById(R.id.userIdentityNumber)
        expirationTime = view.findViewById(R.id.expirationTime)
        userIdentityNumberCopy = view.findViewById(R.id.userIdentityNumberCopy)
        clNotice = view.findViewById(R.id.clNotice)
        clTermsService = view.findViewById(R.id.clTermsService)
        clPrivacyPolicy = view.findViewById(R.id.clPrivacyPolicy)
        clShare = view.findViewById(R.id.clShare)
        clCustomerService = view.findViewById(R.id.clCustomerService)
        clPreventLoss = view.findViewById(R.id.clFDS)
        clExit = view.findViewById(R.id.clExit)
        clChangePsw = view.findViewById(R.id.clChangePsw)
        initializationRepair = view.findViewById(R.id.clInitializationRepair)
        tvSignIn = view.findViewById(R.id.tvSignIn)
        clUploadErrorLog = view.findViewById(R.id.clUploadErrorLog)
        clSubApplicationProxy = view.findViewById(R.id.clSubApplicationProxy)
        clApplicationLanguage = view.findViewById(R.id.clApplicationLanguage)
        clTelegraph = view.findViewById(R.id.clTelegraph)
        tvExitLog= view.findViewById(R.id.tvExitLog)
        tvVersion = view.findViewById(R.id.tvVersion)

        setExpireDate()

        // checkExpire returns true both for a missing or non-positive stored expiry and for one
        // already in the past, so both cases label the user as temporary.
        val checked = checkExpire()
        if(checked){
            userIdentity.text = requireActivity().resources.getString(R.string.TemporaryUser)
        }else{
            userIdentity.text = requireActivity().resources.getString(R.string.VIPMember)
        }

        // The stored username is shown as the identity number; a missing key gives null, which the
        // TextView shows as empty.
        userIdentityNumber.text = MMKV.defaultMMKV().decodeString("remember_username")

        // Tapping the number and tapping the copy label both put the same stored username on the
        // clipboard as plain text.
        userIdentityNumber.setOnClickListener(View.OnClickListener {
            val userNumber = MMKV.defaultMMKV().decodeString("remember_username")
            val clipboard : ClipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
            val clipData : ClipData = ClipData.newPlainText("text", userNumber);
            clipboard.setPrimaryClip(clipData);

            RxToast.info(resources.getString(R.string.CopyToClipboard))
        })

        userIdentityNumberCopy.setOnClickListener(View.OnClickListener {
            val userNumber = MMKV.defaultMMKV().decodeString("remember_username")
            val clipboard : ClipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
            val clipData : ClipData = ClipData.newPlainText("text", userNumber);
            clipboard.setPrimaryClip(clipData);

            RxToast.info(resources.getString(R.string.CopyToClipboard))
        })

        clTopUp.setOnClickListener(View.OnClickListener {
            goNewRecharge()
        })

        clNotice.setOnClickListener(View.OnClickListener {
            // Both keys are read with defaults for when nothing is stored; the dialog's read
            // button only dismisses it.
            val codeStr = MMKV.defaultMMKV().decodeString("have_read","暂无新通知")
            val downCodeStr = MMKV.defaultMMKV().decodeString("have_download_read","")
            val dialogNotice = DialogNotice(requireActivity(),codeStr!!,downCodeStr!!)

            dialogNotice.setOnReadClickListener(object : DialogNotice.OnReadClickListener{
                override fun onReadClick() {
                    dialogNotice.dismiss()
                }
            })

            dialogNotice.show()
        })

        clTermsService.setOnClickListener(View.OnClickListener {
            // Both agreement rows open the same activity and differ only in the "agreement" extra,
            // "user_agreement" or "privacy_agreement".
            val intent = Intent(requireActivity(), AgreementAndPrivacyActivity::class.java)
            intent.putExtra("agreement","user_agreement")
            startActivity(intent)
        })

        clPrivacyPolicy.setOnClickListener(View.OnClickListener {
            val intent = Intent(requireActivity(), AgreementAndPrivacyActivity::class.java)
            intent.putExtra("agreement","privacy_agreement")
            startActivity(intent)
        })
        clShare.setOnClickListener {
            val intent = Intent(requireActivity(), ShareActivity::class.java)
            startActivity(intent)
        }
        clCustomerService.setOnClickListener {
            val intent = Intent(requireActivity(), BZYWebViewKeFu::class.java)
            startActivity(intent)
        }
        clPreventLoss.setOnClickListener {
            val intent = Intent(requireActivity(), LossPreventionActivity::class.java)
            startActivity(intent)
        }
        // The exit row and tvExitLog both run cleanUserInfo.
        clExit.setOnClickListener {
            cleanUserInfo()
        }
        clChangePsw.setOnClickListener {
            val intent = Intent(requireActivity(), ChangePwdActivity::class.java)
            startActivity(intent)
        }
        initializationRepair.setOnClickListener {
            // The repair needs the subscription URL that the GET_AIRNODES branch stores; with none
            // yet, the tap does nothing and no loading dialog appears.
            if(TextUtils.isEmpty(UIMainActivity.subUrl)){
                return@setOnClickListener
            }
            // The loading dialog opened here is closed either by finishInit when setSub2 returns,
            // or by errInit when the timer runs out first.
            showLoading(resources.getString(R.string.UnderRepair), requireActivity())
            launch(Dispatchers.IO) {
                // Re-subscribe the profile; the timer reports a timeout if it never finishes
                startTimer()
                // With no profile binder, setSub2 is skipped and nothing cancels the timer, so the
                // user sees the timeout toast after about five seconds.
                UIMainActivity.profileBinder?.let { proBinder ->
                    setSub2(UIMainActivity.subUrl ?: "", proBinder)
                }
            }
        }
        tvSignIn.setOnClickListener {
            // A successful sign-in response leads to checkLogin in httpSuccess, which in turn can
            // refresh the expiry and the nodes.
            mainAtyVM.vipSign()
        }

        clUploadErrorLog.setOnClickListener(View.OnClickListener {

            // From API 30 the handler first checks all-files access; without it, the user is sent
            // to the system settings screen and nothing is uploaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {

                    showLoading(resources.getString(R.string.UploadingInProgress), requireActivity())

                    val filesDir = requireActivity().getExternalFilesDir("CrashLog")
                    if (filesDir != null) {
                        // Upload parameters are requested only when the CrashLog folder under the
                        // app's external files holds at least one file; the upload itself starts
                        // in the UploadParameters branch of httpSuccess.
                        val allFilePath: List<String> = DataUtils.getAllFilePath(filesDir.path)
                        if (!allFilePath.isEmpty()) {
                            mainAtyVM.getUploadParameters()
                        } else {
                            Log.i("checkPermission", "allFilePath is empty")
                            hideLoading()
                            RxToast.info((resources.getString(R.string.NoErrorLogs)))
                        }
                    } else {
                        hideLoading()
                        RxToast.error((resources.getString(R.string.NoErrorLogs)))
                    }
                } else {
                    val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                    startActivity(intent)
                    hideLoading()
                }

            } else {
                // Below API 30 the storage permissions are requested through XXPermissions, and
                // checkPermission repeats the same folder check once they are granted.
                checkPermission()
            }
        })

        clSubApplicationProxy.setOnClickListener(View.OnClickListener {
            val intent = Intent(requireActivity(), InstallApplicationActivity::class.java)
            startActivity(intent)
        })

        clApplicationLanguage.setOnClickListener(View.OnClickListener {

            // Each filled list holds three entries in the order simplified Chinese, traditional
            // Chinese, English, which showBottomDialog relies on when it maps positions 0, 1 and 2
            // to those languages; the boolean marks the entry shown as current.
            val language = MMKV.defaultMMKV().decodeString("languageInfo", "")
            val languageInfo: MutableList<LanguageInfoEntity> = ArrayList()
            // With nothing stored, the system locale decides: language "en" marks English as
            // current, "zh" with country "HK" marks traditional Chinese, and any other locale,
            // including non-Chinese ones, marks simplified Chinese.
            if (language.isNullOrEmpty()) {
                val configuration = resources.configuration //获取设置对象
                var currentLanguage = configuration.locale.language //获取当前语言
                val country = configuration.locale.country

                if (currentLanguage == "en") {
                    val chineseSimplify =
                        LanguageInfoEntity(1, "中文简体", "Chinese CN", false)
                    val chineseTraditional =
                        LanguageInfoEntity(
                            2,
                            "中文繁体",
                            "Traditional Chinese(Hong Kong)",
                            false
                        )
                    val English =
                        LanguageInfoEntity(3, "English", "Current language", true)
                    languageInfo.add(chineseSimplify)
                    languageInfo.add(chineseTraditional)
                    languageInfo.add(English)
                } else {
                    if (currentLanguage == "zh") {
                        if (country == "HK") {
                            val chineseSimplify =
                                LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                            val chineseTraditional =
                                LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                            val English = LanguageInfoEntity(3, "English", "英语", false)
                            languageInfo.add(chineseSimplify)
                            languageInfo.add(chineseTraditional)
                            languageInfo.add(English)
                        } else {
                            val chineseSimplify =
                                LanguageInfoEntity(1, "中文简体", "当前语言", true)
                            val chineseTraditional =
                                LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                            val English = LanguageInfoEntity(3, "English", "英文", false)
                            languageInfo.add(chineseSimplify)
                            languageInfo.add(chineseTraditional)
                            languageInfo.add(English)
                        }
                    } else {
                        val chineseSimplify =
                            LanguageInfoEntity(1, "中文简体", "当前语言", true)
                        val chineseTraditional =
                            LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                        val English = LanguageInfoEntity(3, "English", "英文", false)
                        languageInfo.add(chineseSimplify)
                        languageInfo.add(chineseTraditional)
                        languageInfo.add(English)
                    }
                }
            } else {
                // A stored value other than these three leaves the list empty, and the bottom
                // sheet then opens with no rows.
                if (language.equals("Chinese-CN")) {
                    val chineseSimplify = LanguageInfoEntity(1, "中文简体", "当前语言", true)
                    val chineseTraditional =
                        LanguageInfoEntity(2, "中文繁体", "中文繁体", false)
                    val English = LanguageInfoEntity(3, "English", "英文", false)
                    languageInfo.add(chineseSimplify)
                    languageInfo.add(chineseTraditional)
                    languageInfo.add(English)
                } else if (language.equals("Chinese-HK")) {
                    val chineseSimplify = LanguageInfoEntity(1, "中文简体", "中文簡體", false)
                    val chineseTraditional =
                        LanguageInfoEntity(2, "中文繁体", "當前語言", true)
                    val English = LanguageInfoEntity(3, "English", "英语", false)
                    languageInfo.add(chineseSimplify)
                    languageInfo.add(chineseTraditional)
                    languageInfo.add(English)
                } else if (language.equals("English")) {
                    val chineseSimplify =
                        LanguageInfoEntity(1, "中文简体", "Chinese-CN", false)
                    val chineseTraditional =
                        LanguageInfoEntity(
                            2,
                            "中文繁体",
                            "Traditional Chinese(Hong Kong)",
                            false
                        )
                    val English =
                        LanguageInfoEntity(3, "English", "Current language", true)
                    languageInfo.add(chineseSimplify)
                    languageInfo.add(chineseTraditional)
                    languageInfo.add(English)
                }
            }

            showBottomDialog(languageInfo)
        })

        clTelegraph.setOnClickListener(View.OnClickListener {
            val uri = Uri.parse("https://t.me/example_old_channel")
            // Opens the channel page with ACTION_VIEW, so the system chooses the app that handles
            // the address.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("https://t.me/example_channel"))
            startActivity(intent)
        })

        tvExitLog.setOnClickListener(View.OnClickListener {
           cleanUserInfo()
        })
    }

    /**
     * Public so that the CHECK_LOGIN branch can refresh the label after a later expiry is saved;
     * it writes expirationTime, so it must not run before initView.
     */
    fun setExpireDate(){
        val expired :Boolean = checkExpire()
        var endNodeStr = "--"

        // When expired, the label shows the expired string only while the fragment is attached,
        // because resources would throw otherwise; a detached fragment keeps "--".
        if(expired){
            if(isAdded){
                endNodeStr = resources.getString(R.string.AccountExpired)
            }
        }else{
            // An epoch time in milliseconds, the same unit checkExpire compares with
            // currentTimeMillis, passed straight to SimpleDateFormat.format.
            val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            val language = MMKV.defaultMMKV().decodeString("languageInfo", "")

            // An English stored choice, or an English system locale when nothing is stored, gives
            // the month/day/year pattern in Locale.ENGLISH; every other case uses the year-first
            // pattern with unit characters in the default locale.
            if (language.isNullOrEmpty()) {
                val configuration = resources.configuration //获取设置对象
                var currentLanguage = configuration.locale.language //获取当前语言

                if(currentLanguage == "en"){
                    // All three SDK branches build the same formatter, so the API level does not
                    // change the output.
                    val localDateFormat: SimpleDateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果 API level 是大于等于 24(Android 7.0) 則執行該方法
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        } else {
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        }
                    } else {
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    }
                    endNodeStr = localDateFormat.format(validPeriod)
                }else{
                    val localDateFormat: SimpleDateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果 API level 是大于等于 24(Android 7.0) 則執行該方法
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        } else {
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        }
                    } else {
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    }
                    endNodeStr = localDateFormat.format(validPeriod)
                }
            } else {
                if(language.equals("English")) {
                    val localDateFormat: SimpleDateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果 API level 是大于等于 24(Android 7.0) 則執行該方法
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        } else {
                            SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                        }
                    } else {
                        SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ENGLISH)
                    }
                    endNodeStr = localDateFormat.format(validPeriod)
                }else{
                    val localDateFormat: SimpleDateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //如果 API level 是大于等于 24(Android 7.0) 則執行該方法
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        } else {
                            SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                        }
                    } else {
                        SimpleDateFormat("yyyy年MM月dd日 HH:mm")
                    }
                    endNodeStr = localDateFormat.format(validPeriod)
                }
            }
        }
        expirationTime.text = endNodeStr
    }

    /**
     * Expired means no positive stored expiry, or one earlier than now. A stored 0 returns true
     * without reading the clock, and a stored value equal to the current millisecond still counts
     * as valid.
     */
    private fun checkExpire(): Boolean {
        val validPeriod = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
        if(validPeriod <= 0L){
            return true
        }else{
            val nowTime = System.currentTimeMillis()
            com.pelvarel.vpn.common.log.Log.d("validPeriod==>${validPeriod}, nowTime==>${nowTime}")
            return validPeriod < nowTime
        }
    }

    /**
     * Logout order matters. The proxy is stopped first, while the token can still report the
     * stop; stored tokens and node selections are removed, the upload timer and heartbeat are
     * halted, and profiles are deleted. Only then is the login screen opened and this activity
     * finished.
     */
    private fun cleanUserInfo(){
        com.pelvarel.vpn.common.log.Log.d("cleanUserInfo clashRunning==>${HomeFragment.clashRunning}")
        // The proxy is stopped only when the shared running flag is set, and every HomeFragment in
        // the host's fragment list then receives stopClash.
        if(HomeFragment.clashRunning){
            // The main screen's Home tab stops the VPN and reports the stop while the token is kept.
            val homeList : List<HomeFragment> = fragments.filterIsInstance<HomeFragment>()
            for (home in homeList){
                home.stopClash()
            }
        }
        // The removed keys cover both tokens and the node choices; the remembered username and the
        // stored expiry stay in MMKV.
        MMKV.defaultMMKV().removeValueForKey("ph_token")
        MMKV.defaultMMKV().removeValueForKey("token")
        MMKV.defaultMMKV().removeValueForKey("current_node")
        MMKV.defaultMMKV().removeValueForKey("node_select_name_key")
        MMKV.defaultMMKV().removeValueForKey("userCommand")
        MMKV.defaultMMKV().removeValueForKey("NODE_All_ITEM_NAME_KEY")

        stopUpLoadTimer()
        mainAtyVM.stopHeartBeat()
        //清理本地配置文件
        cleanProfile()

        startActivity(Intent(CommonUtils.getApp(), LoginActivity::class.java))
        requireActivity().finish()
    }

    /**
     * Deletes every stored profile, but only when one is active; with no binder or no active
     * profile, nothing is removed.
     */
    private fun cleanProfile(){
        launch(Dispatchers.IO) {
            var  profileManager: IProfileManager?= UIMainActivity.profileBinder
            if(null != profileManager?.queryActive()){
                val list = profileManager.queryAll()
                for (profile in list){
                        com.pelvarel.vpn.common.log.Log.d("delete ele.name==>" + profile.name)
                        profileManager.delete(profile.uuid)
                }
            }
        }
    }

    /**
     * Obtained in onActivityCreated from a provider keyed to this fragment, so it is a separate
     * instance from any view model the host activity holds.
     */
    private lateinit var mainAtyVM: MainAtyVM

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.d("onActivityCreated")
        mainAtyVM = ViewModelProvider(this).get(MainAtyVM::class.java)
        // observe is given this fragment and the view model; the request types handled in
        // httpSuccess and httpFailure match the calls made on mainAtyVM in this class.
        observe(this, mainAtyVM)
    }

    /**
     * Both helpers do nothing once the fragment has no host activity, and otherwise cast the host
     * to UIMainActivity.
     */
    private fun stopUpLoadTimer(){
        if(this.activity != null){
            (this.activity as UIMainActivity).stopUploadTimer()
        }
    }

    private fun goNewRecharge(){
        if(this.activity != null){
            (this.activity as UIMainActivity).goBackupRechargeWeb()
        }
    }

    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
    }

    /**
     * Dispatches on the request type, and each branch casts rsp to that request's response class.
     * Success codes differ: CHECK_LOGIN compares an Int with 0, GET_AIRNODES and VIPSIGN compare
     * strings with "1000", and UploadParameters compares an Int with 1000.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when(httpStatus.reqType) {

            HttpReqType.CHECK_LOGIN->{
                val checkLoginRsp    = httpStatus.rsp as CheckLoginRsp
                var checkLoginRspStr = ""
                when(checkLoginRsp.code) {

                    0 -> {
                        val data = checkLoginRsp.data
                        val mmkv = MMKV.defaultMMKV()
                        val localVPNPeriod = mmkv.decodeLong("vpn_valid_period", 0L)
                        // The stored expiry is replaced only when the server's value is later.
                        // With 1000 stored and 2000 returned, both labels update and the nodes are
                        // fetched again; with 1000 or less returned, code 0 brings no update and
                        // no toast.
                        if(data != null && data.vpnExpireTime > localVPNPeriod){

                            // A null expired flag from the server is stored as true.
                            mmkv.encode("expired", data.expired?:true);
                            mmkv.encode("vpn_valid_period", data.vpnExpireTime)
                            setExpireDate()
                            val homeList : List<HomeFragment> = fragments.filterIsInstance<HomeFragment>()
                            for (home in homeList){
                                home.setExpireDate()
                            }
                            // Fetching the nodes again feeds the GET_AIRNODES branch below, which
                            // re-subscribes with the returned URL.
                            mainAtyVM.getAirNodes()
                            checkLoginRspStr = resources.getString(R.string.SuccessfullyUpdatedUserInformation)
                            RxToast.info(checkLoginRspStr)
                        }
                    }
                    else -> {
                        checkLoginRspStr = resources.getString(R.string.QueryFailed)
                        RxToast.info(checkLoginRspStr)
                    }
                }
            }

            HttpReqType.GET_AIRNODES -> {
                val subscriptionRsp = httpStatus.rsp as SubscriptionRsp

                when(subscriptionRsp.code){

                    "1000" -> {
                        val url = subscriptionRsp.data
                        Log.e("Data","机场URL：=$url")
                        // An empty URL is ignored, so the saved subUrl and the current profile
                        // stay as they were.
                        if(url.isNotEmpty()){
                            UIMainActivity.subUrl = url
                            // Runs on lifecycleScope, and this setSub2 overload neither cancels
                            // the repair timer nor hides the loading dialog.
                            lifecycleScope.launch(Dispatchers.IO) {
                               setSub2(url)
                            }
                        }
                    }
                    else -> {
                        RxToast.error(resources.getString(R.string.NodeAcquisitionFailed)+subscriptionRsp.msg)
                    }
                }
            }
            HttpReqType.UploadParameters ->{
                val uploadParamData = httpStatus.rsp as UploadParamData
                // Any code other than 1000, a null folder, missing data or an empty folder closes
                // the loading dialog without uploading.
                if(uploadParamData.code == 1000) {
                    val filesDir = this.requireActivity().getExternalFilesDir("CrashLog")
                    if (filesDir != null) {

                        // The folder is listed again when the response arrives rather than reusing
                        // the list taken at the click.
                        val allFilePath: List<String> = DataUtils.getAllFilePath(filesDir.path)
                        // Uploads only when credentials came back and crash logs still exist.
                        // Otherwise the loading dialog is hidden.
                        if(uploadParamData.data !=null && !allFilePath.isEmpty()){
                            val userName = MMKV.defaultMMKV()
                                .decodeString("remember_username", "")!!
                            // The pattern uses kk, so the hour runs from 1 to 24, not 0 to 23. For
                            // user "abc" the object key becomes "app/errlog/abc_" followed by
                            // fourteen digits and ".txt".
                            val format = SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault())
                            val date = format.format(Date())
                            val fileName = userName + "_" + date + ".txt"
                            this.uploadForAliOss(
                                uploadParamData.data,
                                allFilePath,
                                "app/errlog/$fileName"
                            )
                        } else hideLoading()
                    } else hideLoading()

                }else{
                    hideLoading()
                }
            }

            HttpReqType.VIPSIGN -> {
                val rsp = httpStatus.rsp as VipSignRsp

                when(rsp.code){
                    "1000" -> {
                        val data: VipSignRspData? = rsp.data
                        // A missing data object or gift field falls back to 30 minutes, which
                        // replaces the "%d" placeholder in the localized text by plain string
                        // substitution.
                        val giftMin = data?.signGiftmins?:30
                        val textDay : String = resources.getString(R.string.SingInGive).replace("%d",giftMin.toString())

                        RxToast.success(textDay)
                        // Checking the login again lets the CHECK_LOGIN branch store a later
                        // expiry if the server now reports one.
                        mainAtyVM.checkLogin()
                    }
                    else -> {
                        RxToast.error(resources.getString(R.string.CheckFailed)+rsp.message)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Only UploadParameters failures close the loading dialog, because it is the only request here
     * started with one shown; GET_AIRNODES failures are only logged.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when(httpStatus.reqType){


            HttpReqType.CHECK_LOGIN -> {
                RxToast.error(resources.getString(R.string.QueryFailed))
            }
            HttpReqType.GET_AIRNODES -> {
                Logger.e("获取节点异常："+httpStatus.msg)
            }

            HttpReqType.UploadParameters ->{
                hideLoading()
            }
            HttpReqType.VIPSIGN -> {
                RxToast.error(resources.getString(R.string.CheckFailed)+ httpStatus.msg)
            }
            else -> {}
        }
    }

    /**
     * Keeps one profile named by Conf.getClashConfName and deletes the others. It then either
     * creates and commits a new URL profile, or reactivates and updates the existing active one.
     * It calls requireActivity, so the fragment must stay attached while it runs.
     */
    suspend fun setSub2(url: String) {
        UIMainActivity.profileBinder?.let { proBinder ->
            val originData = proBinder.queryAll()
            for (profile in originData) {
                if (profile.name != Conf.getClashConfName(requireActivity().applicationContext)) {
                    com.pelvarel.vpn.common.log.Log.d("setSub2 delete ==>" + profile.name)
                    proBinder.delete(profile.uuid)
                }
            }
            val active = proBinder.queryActive()
            com.pelvarel.vpn.common.log.Log.d("setSub2 4")
            if (active == null) {
                val create =
                    proBinder.create(
                        Profile.Type.Url,
                        Conf.getClashConfName(requireActivity().applicationContext)
                    )
                // The half-second pause comes before the new profile is looked up by its UUID; if
                // the lookup returns null, nothing is activated and subed keeps its previous
                // value.
                delay(500)
                proBinder.queryByUUID(create)?.also { profile ->
                    proBinder.setActive(profile)
                    // The update interval is 30 * 60 * 1000 = 1,800,000 ms, that is thirty
                    // minutes.
                    proBinder.patch(profile.uuid, profile.name, url, 30 * 60 * 1000L)
                    // commit only logs its progress here; newUuid and subed are set as soon as the
                    // call returns, whatever the commit status.
                    proBinder.commit(profile.uuid) { status ->
                        Log.d(
                            Conf.TAG,
                            "new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}"
                        )
                    }

                    UIMainActivity.newUuid = profile.uuid.toString()
                    UIMainActivity.subed = true
                }
            } else {
                proBinder.setActive(active)
                delay(500)
                // Unlike the overload that takes a manager, this path also calls update on the
                // active profile after the pause.
                proBinder.update(active.uuid)
                UIMainActivity.newUuid = active.uuid.toString()
                UIMainActivity.subed = true
            }
        }
    }

    /**
     * An empty message falls back to a default text; calling again while the dialog is shown only
     * changes the message, so repeated calls never stack dialogs.
     */
    fun showLoading(str: String, context: Context) {
        var message = str
        if (TextUtils.isEmpty(message)) {
            message = "进行中..."
        }
        if (baseLoading == null) {
            baseLoading = RxDialogShapeLoading(context)
        }
        baseLoading?.setMessage(message)
        if (baseLoading?.isShowing == false) {
            baseLoading?.show()
        }
    }

    /**
     * Cancels the dialog only if it is showing and keeps the instance, so the next showLoading
     * reuses it.
     */
    fun hideLoading() {
        if (baseLoading?.isShowing == true) {
            baseLoading?.cancel()
        }
    }

    /**
     * Counts five one-second steps on the fragment's IO scope, then calls errInit. Each call
     * replaces timerJob, so only the latest countdown can be cancelled by finishInit.
     */
    internal fun startTimer(){
        getNodeTimeOutNum = 5
        timerJob = launch {
            for (i in 0 until 5) {
                getNodeTimeOutNum--
                com.pelvarel.vpn.common.log.Log.d("GetNodeTimeOutNum==>${getNodeTimeOutNum}")
                delay(1000)
            }
            errInit()
        }
    }

    /**
     * Called from the timer coroutine on IO, so the dialog and toast are posted to the UI thread.
     * The fragment's scope is cancelled when it is destroyed, so it is still attached here.
     */
    private fun errInit(){
        requireActivity().runOnUiThread {
            hideLoading()
            RxToast.error(resources.getString(R.string.FixTimeout))
        }
    }

    /**
     * The repair row's variant takes its profile name from the application object. Every return
     * path ends in finishInit, which cancels the timer and shows the completed toast, even when
     * the new profile cannot be found.
     */
    internal suspend fun setSub2(url: String, pm: IProfileManager) {
        pm?.let { proBinder ->
            val originData = proBinder.queryAll()
            for (profile in originData) {
                if (profile.name != Conf.getClashConfName(MainApplication.app)) {
                    com.pelvarel.vpn.common.log.Log.d("setSub2 delete ==>" + profile.name)
                    proBinder.delete(profile.uuid)
                }
            }
            val active = proBinder.queryActive()
            if (active == null) {
                val create =
                    proBinder.create(
                        Profile.Type.Url,
                        Conf.getClashConfName(MainApplication.app)
                    )
                delay(500)
                proBinder.queryByUUID(create)?.also { profile ->
                    proBinder.setActive(profile)
                    proBinder.patch(profile.uuid, profile.name, url, 30 * 60 * 1000L)
                    proBinder.commit(profile.uuid) { status ->
                        Log.d(
                            Conf.TAG,
                            "new updateStatus: ${Gson().toJson(status.args)}, pro==>${status.progress}"
                        )
                    }
                    UIMainActivity.newUuid = profile.uuid.toString()
                    UIMainActivity.subed = true

                    finishInit()
                    return
                }

            } else {
                // An existing active profile is only reactivated here; update is not called.
                com.pelvarel.vpn.common.log.Log.d("new main actname==>" + active.name)
                proBinder.setActive(active)
                UIMainActivity.newUuid = active.uuid.toString()
                UIMainActivity.subed = true
                com.pelvarel.vpn.common.log.Log.d("setSub2 setActive end")
                finishInit()
                return
            }
        }
        // Reached only when the created profile is not found after the pause, since pm is non-null
        // and the let block always runs.
        finishInit()
    }

    /**
     * Cancels the countdown before posting the UI work, so a completed repair does not also
     * produce the timeout toast.
     */
    private fun finishInit(){
        timerJob?.cancel()
        requireActivity().runOnUiThread {
            hideLoading()
            RxToast.info(resources.getString(R.string.RepairCompletedInit))
        }
    }

    /**
     * Requests all-files access together with the storage group. Only the all-granted case
     * continues to the upload, and a partial grant leaves the screen unchanged.
     */
    private fun checkPermission(){
        XXPermissions.with(this).permission(Permission.MANAGE_EXTERNAL_STORAGE)
            .permission(Permission.Group.STORAGE).request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {

                    if (allGranted) {
                        showLoading(resources.getString(R.string.UploadingInProgress), requireActivity())

                        val filesDir = requireActivity().getExternalFilesDir("CrashLog")
                        if (filesDir != null) {
                            val allFilePath: List<String> = DataUtils.getAllFilePath(filesDir.path)

                            if(!allFilePath.isEmpty()){
                                mainAtyVM.getUploadParameters()
                            }else{
                                hideLoading()
                                RxToast.info((resources.getString(R.string.NoErrorLogs)))
                            }
                        }else{
                            hideLoading()
                            RxToast.error((resources.getString(R.string.ReadPermissionsDenied)))
                        }


                    }

                }

                // When the user chose not to be asked again, the app's permission settings screen
                // is opened so the permission can be granted there.
                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    if (doNotAskAgain) {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        XXPermissions.startPermissionActivity(requireActivity(), permissions)
                        hideLoading()
                    } else {
                        RxToast.error(resources.getString(R.string.ReadPermissionsDenied))
                        hideLoading()
                    }
                }
            })
    }

    //多语言加载对话框
    private fun showBottomDialog(data: MutableList<LanguageInfoEntity>) {
        val bottomDialog = BottomSheetDialog(requireActivity(), R.style.BottomSheetDialog)
        val contentView = View.inflate(requireActivity(), R.layout.language_switching_layout, null)
        bottomDialog.setContentView(contentView)
        bottomDialog.show()
        contentView.findViewById<View>(R.id.IVClose).setOnClickListener { v: View? -> bottomDialog.dismiss() }
        val recyclerview = bottomDialog.findViewById<RecyclerView>(R.id.RvLanguage)
        // The RecyclerView is looked up on the dialog after setContentView, and the non-null
        // assertion depends on the inflated layout containing RvLanguage.
        recyclerview!!.layoutManager = LinearLayoutManager(requireActivity())
        val languageAdapter = LanguageAdapter()
        languageAdapter.notifyAdapter(data, requireActivity())

        recyclerview.adapter = languageAdapter
        val configuration = resources.configuration
        languageAdapter.setListener(
            LanguageAdapter.onItemClickListener { _, position: Int ->
                when (position) {
                    0 -> {
                        // 手动转换为简体中文
                        val simpleLanguage = "Chinese-CN"
                        val simpleLocale = Locale.CHINESE
                        updateActivity(simpleLanguage, simpleLocale)
                    }

                    1 -> { // 手动转换为繁体中文
                        val traditionalLanguage = "Chinese-HK"
                        val traditionalLocale = Locale.TAIWAN
                        updateActivity(traditionalLanguage, traditionalLocale)
                    }

                    2 -> {
                        // 设置为英文模式
                        val enLanguage = "English"
                        val locale = Locale.ENGLISH
                        updateActivity(enLanguage, locale)
                    }

                    else -> if (configuration.locale == Locale.TAIWAN) {
                        // 手动转换为繁体中文
                        val traditionalLanguage = "Chinese-HK"
                        val traditionalLocale = Locale.TAIWAN
                        updateActivity(traditionalLanguage, traditionalLocale)
                    } else {
                        // 手动转换为简体中文
                        val simpleLanguage = "Chinese-CN"
                        val simpleLocale = Locale.CHINESE
                        updateActivity(simpleLanguage, simpleLocale)
                    }
                }
                bottomDialog.dismiss()
            })
    }

    /**
     * Saves the choice under "languageInfo", which setExpireDate and the language list read back,
     * then sets the resources' locale and restarts from SplashActivity.
     */
    fun updateActivity(language: String, locale: Locale) {
        //更新 MMKV 存储
        MMKV.defaultMMKV().encode("languageInfo", language)
        //更新APP里面的字符显示
        val resources = resources
        val metrics = resources.displayMetrics
        val config = resources.configuration
        config.locale = locale
        resources.updateConfiguration(config, metrics)
        // 重启启动页面
        val intent = Intent(requireActivity(), SplashActivity::class.java)
        // NEW_TASK together with CLEAR_TASK clears the task's existing activities, so every screen
        // is rebuilt with the new locale; finishing the host afterwards also ends this activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Uploads with the temporary STS credentials from the parameters response. Only the first path
     * in filePath is sent, under the given object key, and the caller has already checked that the
     * list is not empty.
     */
    private fun uploadForAliOss(
        data: ParamData,
        filePath: List<String>,
        dirStr: String
    ) {
        val accessKeyId = data.credentials?.accessKeyId
        val accessKeySecret = data.credentials?.accessKeySecret
        val securityToken = data.credentials?.securityToken

        val credentialProvider = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)

        // A null endpoint falls back to a fixed region endpoint.
        val oss = OSSClient(requireActivity(), data.endpoint ?: "oss-cn-hongkong.aliyuncs.com", credentialProvider)

        Log.i("uploadForAliOss", "filePath::::" + filePath[0])

        val put = PutObjectRequest("example-bucket", dirStr, filePath[0])

        // 异步上传时可以设置进度回调。
        put.setProgressCallback(OSSProgressCallback<PutObjectRequest> { request, currentSize, totalSize ->
            Log.d("PutObject", "currentSize: $currentSize totalSize: $totalSize")

        })

        // Both outcomes only hide the loading dialog on the UI thread, do nothing if the fragment
        // has lost its activity, and show no success or failure message.
        oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                activity?.runOnUiThread { hideLoading() }
            }

            override fun onFailure(
                request: PutObjectRequest?,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                activity?.runOnUiThread { hideLoading() }
            }
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the repair timer and other work on the fragment's own scope.
        cancel()
    }
}
