/*
 * Decides at launch whether the device goes to the main screen, to the login screen, or through an
 * automatic register-then-login sequence. onCreate applies the saved language and derives keys
 * from the app's signing info through the ClashManager, storing them in AESUtil and in fields. It
 * then makes sure a router host list exists before calling isNeedRegister. Requests are sent
 * through SplashAtyVM, and their results come back to httpSuccess or httpFailure by HttpReqType: a
 * register success leads to login, a login success leads to checkLogin, and a checkLogin result
 * opens UIMainActivity or LoginActivity. Shared state lives in the default MMKV store
 * (is_register, remember_username, token, router_host and flags), and the permission callbacks
 * re-enter isNeedRegister once the checked permissions are granted.
 */
package com.galdalio.clash.act

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.pelvarel.vpn.common.log.Log
import com.pelvarel.vpn.service.ClashManager
import com.pelvarel.vpn.service.remote.IClashManager
import com.pelvarel.vpn.service.remote.wrap
import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.captcha.Captcha
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.net.http.entity.StartingBeans
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.RxDialogSureCancel
import com.galdalio.clash.vm.SplashAtyVM

import java.util.Locale

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {
    /**
     * Obtained and passed to observe in onCreate before any request is made, so the results of
     * getSplashBg, register, login and checkLogin are observed from the start.
     */
    lateinit var splashAtyVM: SplashAtyVM
    /**
     * Rebuilt by checkPermissions: each checked permission is added when denied and removed when
     * granted. Entries outside the checked set are kept. onActivityResult re-requests exactly
     * these.
     */
    private val deniedPermissions = HashSet<String>()
    /**
     * This class adds nothing to this set, so checkPermissions(mPermissions) only reports on
     * whatever deniedPermissions already holds.
     */
    private val mPermissions = HashSet<String>()
    /**
     * Tags the runtime permission request, whose answer is handled in onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST_CODE = 1
    /**
     * Tags the app-details settings screen, whose return is handled in onActivityResult.
     */
    private val PERMISSION_SETTING_REQUEST_CODE = 2
    private lateinit var rlPb: View
    private lateinit var rlMain: RelativeLayout
    private lateinit var ll_action: View
    /**
     * Filled in onCreate from the ClashManager. doRegisterByEncryption sends nothing while this
     * key or registerIV2 is empty.
     */
    private var registerKey = ""
    private var registerIV2 = ""
    /**
     * Read once in onCreate, after the locale is applied, so every retry dialog shows the same
     * text in the chosen language.
     */
    private var initErrMsg = ""
    /**
     * Device ID from Utils.getUniqueID. It is sent as androidDevice at registration, used as the
     * fallback remember_username, and encrypted as the login name on login retries.
     */
    private lateinit var username: String
    /**
     * Created lazily on a REGISTER or CHECK_LOGIN failure, reused across later failures, and
     * dismissed when a REGISTER or CHECK_LOGIN success arrives.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null
    var errorTotal = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        // Added before super.onCreate and setContentView, so the window flag is in place before
        // the decor view is built.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)
        // Runs before setContentView and before initErrMsg is read, so the layout and the error
        // text are resolved in the saved language.
        setLocalLanguage()
        initErrMsg = resources.getString(R.string.splashErrorTips)
        username = Utils.getUniqueID(this)
        splashAtyVM = ViewModelProvider(this).get(SplashAtyVM::class.java)
        observe(this, splashAtyVM)
        setContentView(R.layout.layout_splash_activity)
        rlMain = findViewById(R.id.rlMain)
        rlPb = findViewById(R.id.rl_pb)
        ll_action = findViewById(R.id.ll_action)

        serStore.isYM = true
        // The answer arrives as HttpReqType.SplashBg in httpSuccess, which loads the returned
        // image as the rlMain background. A failure of this request falls through to the else
        // branch in httpFailure.
        splashAtyVM.getSplashBg()

        // The whole start-up chain below runs only when MainApplication.app is non-null and the
        // signing list is non-empty. Otherwise isNeedRegister is not called here, and the splash
        // stays on screen.
        MainApplication.app?.let {
            val clashManager = ClashManager(it).wrap() as IClashManager
            // The first string of this list is the single input from which the ClashManager
            // derives both AES values and the register key and IV.
            val list = AESUtil.getSingInfo(
                this,
                "com.example.clash",
                "SHA256",
            )
            if (list.isNotEmpty()) {
                val str = list[0]
                val ss1 = clashManager.getSS1(str)
                val ss2 = clashManager.getSS2(str)
                registerKey = clashManager.getRegisterKey(str)
                registerIV2 = clashManager.getRegisterKiv(str)
                Log.d("si==>$str")

                // These static values are set before any register or login request leaves this
                // screen, because every such request is started only after this point.
                AESUtil.KEY2 = ss1
                AESUtil.IV2 = ss2

                // A missing or empty router_host set triggers a host lookup with the spinner
                // shown. A non-empty set goes straight on.
                val set = MMKV.defaultMMKV().decodeStringSet("router_host")
                if (set == null || set.size <= 0) {
                    rlPb.visibility = View.VISIBLE
                    // The callback is relaunched on MainScope, which uses the main dispatcher, so
                    // isNeedRegister can touch views. Either outcome of the lookup proceeds to
                    // isNeedRegister.
                    SplashHelper(splashAtyVM).getHostWithFallback {
                        MainScope().launch {
                            if (it) {
                                isNeedRegister()
                            } else {
                                isNeedRegister()
                            }
                        }
                    }
                } else {
                    isNeedRegister()
                }
            }
        }

    }
    /**
     * Only the exact values English, Chinese-CN and Chinese-HK change anything. A missing, empty
     * or other value leaves the system locale in place. Each match sets the locale and calls
     * updateLanguage, which writes the same value back and pushes the configuration.
     */
    private fun setLocalLanguage() {
        val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")

        languageInfo?.let {
            if (it != null && it.isNotEmpty()) {
                when (it) {
                    "English" -> {
                        resources.configuration.locale = Locale.ENGLISH
                        updateLanguage("English", Locale.ENGLISH)

                    }

                    "Chinese-CN" -> {
                        resources.configuration.locale = Locale.CHINA
                        updateLanguage("Chinese-CN", Locale.CHINA)

                    }

                    "Chinese-HK" -> {
                        resources.configuration.locale = Locale("zh", "HK")
                        updateLanguage("Chinese-HK", Locale("zh", "HK"))

                    }
                }

            }

        }

    }

    /**
     * True only when both ACCESS_NETWORK_STATE and INTERNET are granted, because the two checks
     * are combined with and.
     */
    private fun checkPermission(): Boolean {
        var sysVerPermissionCheck: Boolean
        sysVerPermissionCheck =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) ==
                    PackageManager.PERMISSION_GRANTED
        sysVerPermissionCheck = sysVerPermissionCheck and
                (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.INTERNET
                ) == PackageManager.PERMISSION_GRANTED)
        return sysVerPermissionCheck
    }

    override fun onStarted() {
        super.onStarted()
    }

    /**
     * Builds a non-cancelable dialog around the Captcha view. Passing the puzzle opens
     * LoginActivity and finishes the splash, while reaching the failure limit finishes the splash
     * without opening another screen.
     */
    private fun graphicVerificationDialog() {
        val dialog = MaterialDialog(this)
        dialog.cancelable(false)
        dialog.cornerRadius(res = R.dimen.dp_10)
        dialog.customView(
            R.layout.graphic_verification_dialog_layout,
            null,
            false,
            true,
            false
        )
        // The lookup is done on the dialog, after customView, because only then is the Captcha
        // layout inflated into it.
        val captcha = dialog.findViewById<Captcha>(R.id.captCha)


        captcha.setCaptchaListener(object : Captcha.CaptchaListener {
            override fun onAccess(time: Long): String {
                // 验证成功
                Toast.makeText(
                    this@SplashActivity,
                    resources.getString(R.string.VerificationSuccessful),
                    Toast.LENGTH_SHORT
                ).show()
                dialog.dismiss()

                //跳登录页
                val intent = Intent(
                    this@SplashActivity,
                    LoginActivity::class.java
                )
                startActivity(intent)
                finish()

                // The returned text is VerificationSuccessful with every literal "%d" replaced by
                // time, matched case-sensitively. For example, a time of 1234 puts "1234" where
                // "%d" stood.
                return resources.getString(R.string.VerificationSuccessful)
                    .replace(
                        "%d",
                        time.toString(),
                        false
                    )
            }

            // Shows a toast and returns the string with "%d" replaced by failedCount, so a second
            // failure inserts "2". The dialog stays open for another try.
            override fun onFailed(failedCount: Int): String {
                // 验证失败
                Toast.makeText(
                    this@SplashActivity,
                    resources.getString(R.string.VerificationFailed),
                    Toast.LENGTH_SHORT
                ).show()

                return resources.getString(R.string.VerificationSuccessful)
                    .replace(
                        "%d",
                        failedCount.toString(),
                        false
                    )
            }

            // Finishes the splash after the toast, and the dialog closes with the activity.
            override fun onMaxFailed(): String {
                Toast.makeText(
                    this@SplashActivity, resources.getString(R.string.VerifiedOnce),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return resources.getString(R.string.VerifiedOnce)
            }
        })

        dialog.show()

    }

    /**
     * invitationCode is a non-empty constant, so the first branch is taken. That branch shows the
     * spinner, then either re-checks the login of an already registered device or registers it
     * with encrypted parameters.
     */
    fun isNeedRegister() {
        val invitationCode = "1056"

        if (invitationCode.isNotEmpty() && invitationCode.length > 0) {
            rlPb.visibility = View.VISIBLE
            val is_register = MMKV.defaultMMKV().decodeBool("is_register", false)
            if (is_register) {
                splashAtyVM.checkLogin()
            } else {
                doRegisterByEncryption()
            }
        } else {
            // With no invitation code, the action area is shown: a registered device with a token
            // is re-checked, a registered device without a token goes to LoginActivity, and an
            // unregistered device waits for the login or register button.
            val vpnToken = MMKV.defaultMMKV().decodeString("token") ?: ""
            ll_action.visibility = View.VISIBLE

            if (MMKV.defaultMMKV().decodeBool("is_register", false)) {
                //是否已经登录过
                if (vpnToken.isNotEmpty()) {
                    ll_action.visibility = View.GONE
                    rlPb.visibility = View.VISIBLE
                    splashAtyVM.checkLogin()
                } else {
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))

                    finish()
                }
            } else {
                findViewById<View>(R.id.rl_action_login).setOnClickListener {
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    finish()
                }
                findViewById<View>(R.id.rl_action_register).setOnClickListener {
                    startActivity(Intent(this@SplashActivity, RegisterActivity::class.java))

                    finish()
                }
            }
        }
    }

    /**
     * Sends the registration as plain form fields through splashAtyVM.register, using the device
     * ID as phoneNumber, with no encryption step.
     */
    fun doRegister() {
        val params: MutableMap<String, String> =
            mutableMapOf(
                "phoneNumber" to username,
                "password" to "123456",
                "checkPassword" to "123456",
                "id" to "1056",
                "clientIp" to Utils.getIPAddress(),
                "from" to "5"
            )
        splashAtyVM.register(params)
    }

    /**
     * Synchronized on the activity, so a retry from a dialog cannot interleave with another call.
     * The JSON is encrypted with registerKey and registerIV2, hex-encoded, and sent as one "data"
     * field. If either key is empty, no request is made and no result callback follows.
     */
    @Synchronized
    fun doRegisterByEncryption() {
        val jsonObject = JsonObject()
        jsonObject.addProperty("password", "123456")
        jsonObject.addProperty("checkPassword", "123456")
        jsonObject.addProperty("invitationCode", "1056")
        jsonObject.addProperty("clientIp", Utils.getIPAddress())
        jsonObject.addProperty("from", "5")
        jsonObject.addProperty("androidDevice", username)
        if (registerKey.isNotEmpty() && registerIV2.isNotEmpty()) {
            val params: MutableMap<String, String> =
                mutableMapOf(
                    "data" to (AESUtil.byteArrayToHexStr(
                        AESUtil.RegisterEncrypt(
                            jsonObject.toString(),
                            registerKey,
                            registerIV2
                        )
                    ))
                )
            splashAtyVM.registerByEncryption(params)
        }


    }

    /**
     * Dispatches on the request type. REGISTER success leads to LOGIN, LOGIN success leads to
     * CHECK_LOGIN, and CHECK_LOGIN leaves the splash. SplashBg only sets the background.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                // The domain dialog is dismissed for every REGISTER response, whatever its code.
                dialogDoMainChoose?.dismiss()
                val registerRsp = httpStatus.rsp as RegisterRsp
                // Codes "10000" and "200" both count as a completed registration.
                if (registerRsp?.code == "10000" || registerRsp?.code == "200") {

                    // remember_username becomes the server's phoneNumber when it is non-empty, and
                    // the device username otherwise. Null data, a null phoneNumber or "" all give
                    // username.
                    registerRsp.data?.let {
                        it.phoneNumber?.let {
                            if (it.isNotEmpty()) {
                                MMKV.defaultMMKV().encode("remember_username", it)

                            } else {
                                MMKV.defaultMMKV().encode("remember_username", username)
                            }
                        } ?: apply {
                            MMKV.defaultMMKV().encode("remember_username", username)
                        }

                    } ?: apply {
                        MMKV.defaultMMKV().encode("remember_username", username)
                    }
                    MMKV.defaultMMKV().encode("remember_password", "123456")
                    // With is_register set, the next launch skips registration and goes straight
                    // to checkLogin from isNeedRegister.
                    MMKV.defaultMMKV().encode("is_register", true)
                    MMKV.defaultMMKV().encode("note_default_psw", true)
                    // The name is read back from MMKV right after being written, so the login uses
                    // exactly the stored remember_username. Both values are AES-encrypted and
                    // hex-encoded.
                    val newUsername: String = AESUtil.byteArrayToHexStr(
                        AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username", username))
                    )
                    val newPassword: String =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    val mmkv = MMKV.defaultMMKV()
                    // Writes true when the key is missing or already true. A stored false is left
                    // unchanged.
                    val first_use = mmkv.decodeBool("is_initialization", true)
                    if (first_use) {
                        mmkv.encode("is_initialization", true)
                    }
                    // The answer comes back as HttpReqType.LOGIN, in either httpSuccess or
                    // httpFailure.
                    splashAtyVM.login(newUsername, newPassword)
                } else if (registerRsp?.code == "20062") {
                    registerRsp?.message?.let {
                        RxToast.error(it)
                    }
                    registerRsp?.data?.let {
                        it.phoneNumber?.let {
                            if (it.isNotEmpty()) {
                                MMKV.defaultMMKV().encode("remember_username", it)

                            } else {
                                MMKV.defaultMMKV().encode("remember_username", username)
                            }
                        } ?: apply {
                            MMKV.defaultMMKV().encode("remember_username", username)
                        }

                    } ?: apply {
                        MMKV.defaultMMKV().encode("remember_username", username)
                    }

                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    finish()

                } else {
                    // Any other code shows a retry dialog: retry calls doRegisterByEncryption
                    // again, and cancel closes the splash.
                    val dialog = MaterialDialog(this@SplashActivity)
                    dialog.message(text = initErrMsg)
                    dialog.positiveButton(R.string.retry) {
                        doRegisterByEncryption()
                    }
                    dialog.negativeButton(R.string.cancel) {
                        it.dismiss()
                        finish()
                    }
                    dialog.show()
                }
            }
            HttpReqType.LOGIN -> {
                val rsp = httpStatus.rsp
                // Only a LoginRsp whose code is "1000" is accepted. A response of another type is
                // ignored without any dialog.
                if (rsp is LoginRsp) {
                    if (rsp.code == "1000") {
                        val mmkv = MMKV.defaultMMKV()
                        Log.i(" HttpReqType.LOGIN token received")
                        // Token, ph_token and user_id are stored before checkLogin is called, so
                        // that request runs after they are saved.
                        mmkv.encode("token", rsp.data?.vpnToken)
                        mmkv.encode("ph_token", rsp.data?.phToken)
                        mmkv.encode("user_id", rsp.data?.userId)
                        splashAtyVM.checkLogin()
                    } else {
                        val dialog = MaterialDialog(this@SplashActivity)
                        dialog.message(text = initErrMsg)
                        // The retry encrypts the device username, not the stored remember_username
                        // used after registration, together with the fixed password.
                        dialog.positiveButton(R.string.retry) {
                            val newUsername: String = AESUtil.byteArrayToHexStr(
                                AESUtil.encrypt(username)
                            )
                            val newPassword: String =
                                AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                            splashAtyVM.login(
                                newUsername,
                                newPassword
                            )
                        }
                        dialog.negativeButton(R.string.cancel) {
                            it.dismiss()
                            finish()
                        }
                        dialog.show()
                    }
                }
            }

            HttpReqType.CHECK_LOGIN -> {
                dialogDoMainChoose?.dismiss()

                // Unlike the LOGIN branch, this one counts integer 0 as success.
                val checkLoginRspData = httpStatus.rsp as CheckLoginRsp
                if (checkLoginRspData?.code == 0) {

                    Log.d("splash CHECK_LOGIN==>")
                    checkLoginRspData?.data?.let {
                        // userInfo is replaced only when data is non-null.
                        MainApplication.userInfo = it
                    }
                    val isExpired = checkLoginRspData?.data?.expired
                    val isPerfect = checkLoginRspData?.data?.isPerfect
                    val userCommand = checkLoginRspData?.data?.userCommand

                    val mmkv = MMKV.defaultMMKV()
                    // Null fields are stored with defaults: expired true, vpn_valid_period 0,
                    // isPerfect true and userCommand "".
                    mmkv.encode("expired", isExpired ?: true)
                    mmkv.encode(
                        "vpn_valid_period",
                        checkLoginRspData?.data?.vpnExpireTime ?: 0
                    )
                    mmkv.encode("isPerfect", isPerfect ?: true)
                    mmkv.encode("userCommand", userCommand ?: "")

                    toMainPage()
                } else {
                    toLoginPage()

                }
            }

            HttpReqType.SplashBg -> {
                val startingBeans = httpStatus.rsp as StartingBeans
                startingBeans.data?.let {
                    // The image is fetched only when exist is true. A null data or a false exist
                    // leaves the layout's own background.
                    if (it.exist) {
                        android.util.Log.d(
                            "SplashActivityStarting",
                            "startingBeans.data!!.img::${it.img}"
                        )
                        // SimpleTarget is not bound to a view, so the bitmap is applied by hand as
                        // the rlMain background once it is ready.
                        Glide.with(this).asBitmap().load(it.img)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    rlMain.setBackgroundDrawable(BitmapDrawable(resource))
                                }
                            })
                    }
                }
            }
            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                // The spinner is hidden, and a domain-choice dialog is offered. It is created once
                // and reused, and the listener is set only while it is not showing, so a second
                // failure does not stack another copy.
                rlPb.visibility = View.GONE
                Log.d("httpFailure  HttpReqType.REGISTER")
                try {
                    RxToast.error("检测到网络异常,请尝试切换其他地址.")
                    if (dialogDoMainChoose == null) {
                        dialogDoMainChoose = DialogDoMainChoose(this@SplashActivity)
                    }
                    if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
                        dialogDoMainChoose?.setOnTryButtonListener(object :
                            DialogDoMainChoose.OnTryButtonListener {
                            override fun tryButton() {
                                MMKV.defaultMMKV().decodeString("current_host","")
                                doRegisterByEncryption()
                            }

                            // Clearing the reference makes the next REGISTER failure build a fresh
                            // dialog.
                            override fun cancel() {
                                Log.d("tryButton REGISTER cancel")
                                dialogDoMainChoose?.dismiss()
                                dialogDoMainChoose=null
                            }

                        })
                        dialogDoMainChoose?.show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            HttpReqType.LOGIN -> {
                // A new dialog is built on every LOGIN failure. Confirm repeats the login with the
                // encrypted device username and the fixed password, and cancel closes the splash.
                val dialog = MaterialDialog(this@SplashActivity)
                dialog.message(text = initErrMsg)
                dialog.positiveButton(R.string.confirm) {
                    val newUsername: String = AESUtil.byteArrayToHexStr(
                        AESUtil.encrypt(username)
                    )
                    val newPassword: String =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    splashAtyVM.login(
                        newUsername,
                        newPassword
                    )
                }
                dialog.negativeButton(R.string.cancel) {
                    it.dismiss()
                    finish()
                }
                dialog.show()
            }

            HttpReqType.CHECK_LOGIN -> {
                Log.d("httpFailure  HttpReqType.CHECK_LOGIN")
                try {
                    RxToast.error("检测到网络异常,请尝试切换其他地址.")
                    // A failed login check starts a new host lookup. A true result offers the
                    // domain dialog, whose try button repeats checkLogin, and a false result goes
                    // to the login screen.
                    SplashHelper(splashAtyVM).getHostWithFallback {
                        MainScope().launch {
                            if (it) {
                                if (dialogDoMainChoose == null) {
                                    dialogDoMainChoose = DialogDoMainChoose(this@SplashActivity)
                                }
                                if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing) {
                                    dialogDoMainChoose!!.setOnTryButtonListener(object :
                                        DialogDoMainChoose.OnTryButtonListener {
                                        override fun tryButton() {
                                            MMKV.defaultMMKV().decodeString("current_host","")
                                            splashAtyVM.checkLogin()
                                        }

                                        // Unlike the REGISTER cancel, the reference is kept here,
                                        // so a later failure reuses this same dialog instance.
                                        override fun cancel() {
                                            Log.d("tryButton CHECK_LOGIN cancel")
                                            dialogDoMainChoose?.dismiss()
                                        }

                                    })
                                    dialogDoMainChoose?.show()
                                }
                            } else {
                                // With no host to offer, the login screen opens instead.
                                toLoginPage()
                            }
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Setting up the host lookup throwing here also falls back to the login
                    // screen.
                    toLoginPage()
                }
            }

            else -> {}
        }
    }

    /**
     * Returns true only when deniedPermissions ends up empty. For example, with {A, B} where A is
     * denied and B granted, the set becomes {A} and the result is false.
     */
    private fun checkPermissions(permissions: HashSet<String>): Boolean {
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(it)
            } else {
                deniedPermissions.remove(it)
            }
        }
        return deniedPermissions.isEmpty()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        android.util.Log.e("data", "onRequestPermissionsResult requestCode==> " + requestCode)
        for (i in permissions.indices) {
            android.util.Log.e(
                "data",
                "onRequestPermissionsResult permissions ==> " + permissions[i]
            )
        }
        for (i in grantResults.indices) {
            android.util.Log.e(
                "data",
                "onRequestPermissionsResult grantResults==> " + grantResults[i]
            )
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val permissionResults = HashSet<String>()
        // For request code 1, a permission lands in permissionResults only when it was refused and
        // no rationale may be shown, which means it was refused with "don't ask again".
        // Permissions that may still show a rationale are left out.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                val single = permissions[i]
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, single)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permissionResults.remove(single)
                    } else {
                        permissionResults.add(single)
                    }
                } else {
                    permissionResults.remove(single)
                }
            }
        }
        // If the checked permissions are granted despite the refusals, start-up continues.
        // Otherwise a message is built that names only READ_PHONE_STATE and ACCESS_WIFI_STATE, and
        // each only while it is still in deniedPermissions.
        if (permissionResults.isNotEmpty()) {
            if (checkPermissions(mPermissions)) {
                isNeedRegister()
                return
            }
            val stringBuilder = StringBuilder()
            permissionResults.forEach {
                if (it == Manifest.permission.READ_PHONE_STATE) {
                    if (deniedPermissions.contains(it)) {
                        stringBuilder.append("【手机信息】")
                    } else {
                        permissionResults.remove(it)
                    }
                } else if (it == Manifest.permission.ACCESS_WIFI_STATE) {
                    if (deniedPermissions.contains(it)) {
                        stringBuilder.append("【访问WIFI信息】")
                    } else {
                        permissionResults.remove(it)
                    }
                }
            }
            val rxDialogSureCancel = RxDialogSureCancel(this)
            rxDialogSureCancel.setContent("需要" + stringBuilder + "权限，由于您设置了不再提示，需要手动开启权限！")
            // Cancel closes the splash. Confirm opens this app's details screen in system settings
            // under code 2, which onActivityResult then handles.
            rxDialogSureCancel.setCancelListener(View.OnClickListener {
                rxDialogSureCancel.cancel()
                finish()
            })
            /*设置确定按钮*/
            rxDialogSureCancel.setSureListener(View.OnClickListener {
                val intent =
                    Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                intent.data = Uri.fromParts("package", packageName, null)
                startActivityForResult(intent, PERMISSION_SETTING_REQUEST_CODE)
            })
            rxDialogSureCancel.show()
            Logger.i(permissionResults.size.toString() + "需要" + stringBuilder + "权限，由于您设置了不再提示，需要手动开启权限！")
        } else {
            // With no permanent refusals, start-up continues when the checked permissions are
            // granted, and the splash closes otherwise.
            if (checkPermissions(mPermissions)) {
                isNeedRegister()
            } else {
                finish()
            }
        }
    }

    /**
     * Back from the settings screen, start-up continues if everything is granted. Otherwise the
     * still-denied permissions are requested again under code 1, which loops back to
     * onRequestPermissionsResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PERMISSION_SETTING_REQUEST_CODE) {
            if (checkPermissions(mPermissions)) {
                isNeedRegister()
            } else {
                requestPermissions(
                    deniedPermissions.toTypedArray<String>(),
                    PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * finish removes the splash from the back stack, so pressing back from the main screen does
     * not return here.
     */
    private fun toMainPage() {
        startActivity(Intent(this, UIMainActivity::class.java))
        finish()
    }

    /**
     * Also finishes the splash, so back from the login screen does not return to it.
     */
    private fun toLoginPage() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Saves the language name and then changes the locale on the live resources configuration.
     * Views inflated after this call use the new locale.
     */
    fun updateLanguage(language: String, locale: Locale) {
        MMKV.defaultMMKV().encode("languageInfo", language)
        val resources = resources
        val metrics = resources.displayMetrics
        val config = resources.configuration
        config.locale = locale // 设置为目标语言
        resources.updateConfiguration(config, metrics)
    }
}
