/*
 * Runs the sign-in screen: it checks the entered username and password, hex-encodes the
 * AES-encrypted pair and passes it to LoginAtyVM. Request progress comes back through the
 * httpLoading, httpSuccess and httpFailure overrides, each keyed by reqType. A successful LOGIN
 * stores the tokens in MMKV and then starts CHECK_LOGIN. A successful CHECK_LOGIN stores account
 * flags and opens UIMainActivity. MMKV also carries remembered credentials, checkbox states and
 * cached register and support hosts between launches, and a lazily built loading dialog stays up
 * across the LOGIN to CHECK_LOGIN chain.
 */
package com.galdalio.clash.act

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.EditText
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.LoginRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.vm.LoginAtyVM
import com.galdalio.clash.vm.SplashAtyVM

import kotlinx.coroutines.launch

class LoginActivity : BaseActivity(), OnClickListener {

    private lateinit var usernameEt: EditText
    private lateinit var usernameErrorTv: TextView
    private lateinit var passwordEt: EditText
    private lateinit var passwordErrorTv: TextView
    private lateinit var userAgreementTv: TextView
    private lateinit var userAgreementCB: CheckBox
    private lateinit var aiBack: AppCompatImageView
    private lateinit var rememberPasswordCB: CheckBox
    /**
     * Assigned just before each login request and read when a LOGIN success is handled, so a
     * success can only be processed after a validated attempt in this instance.
     */
    private lateinit var loginUserName: String

    /**
     * Assigned in onCreate before observe and initViews, because both the observer and the view
     * listeners call into it.
     */
    lateinit var loginViewMode: LoginAtyVM
    private lateinit var splashAtyVM: SplashAtyVM

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.gray_EEF4FF)
        // Light-status-bar flag makes the status icons dark so they show against the light bar
        // color set above.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.layout_activity_login)
        val contentView = findViewById<ViewGroup>(android.R.id.content)
        setupUI(contentView.getChildAt(0))

        // ViewModelProvider(this) scopes both view models to this activity, so they survive
        // configuration changes and share its lifetime.
        loginViewMode = ViewModelProvider(this).get(LoginAtyVM::class.java)
        splashAtyVM = ViewModelProvider(this).get(SplashAtyVM::class.java)

        // Must run after loginViewMode is assigned; it is what routes request statuses to the
        // http* overrides below.
        observe(this@LoginActivity, loginViewMode)

        // Runs after setContentView because every findViewById inside needs the inflated layout.
        initViews()
    }

    /**
     * Both request types show the same LoggingIn text, so the one dialog reads as a single step
     * from the login call until check-login ends.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            showLoadingDialog(resources.getString(R.string.LoggingIn))
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            showLoadingDialog(resources.getString(R.string.LoggingIn))
        }
    }

    var rxDialogShapeLoading: RxDialogShapeLoading? = null

    /**
     * Creates the dialog once and reuses it; if it is already visible, only the message changes,
     * so back-to-back Loading statuses never stack a second dialog.
     */
    private fun showLoadingDialog(content: String) {
        if (rxDialogShapeLoading == null) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading!!.apply {
            setMessage(content)
            if (!isShowing) {
                show()
            }
        }
    }

    /**
     * Does nothing when the dialog was never built or is already hidden, so every error path can
     * call it without checking first.
     */
    private fun hideLoadingDialog() {
        if (rxDialogShapeLoading != null) {
            if (rxDialogShapeLoading!!.isShowing) {
                rxDialogShapeLoading!!.cancel()
            }
        }
    }

    /**
     * On a LOGIN success the loading dialog is left up, because checkLogin follows at once and its
     * result decides whether it is hidden or the screen moves on.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            val rsp = httpStatus.rsp
            Log.d("HttpReqType.LOGIN rsp==>$rsp")
            if (rsp is LoginRsp) {
                val loginRsp = rsp
                // Only this exact code string counts as success; any other code, including null,
                // falls to the error toast, shown as "(code)" followed by the server message or,
                // if that is empty, the LoginFailed text.
                if (loginRsp.code == "1000") {
                    val mmkv = MMKV.defaultMMKV()
                    // Each value is read through data?, so a response without data passes null for
                    // all three token fields.
                    mmkv.encode("token", loginRsp.data?.vpnToken)
                    mmkv.encode("ph_token", loginRsp.data?.phToken)
                    mmkv.encode("user_id", loginRsp.data?.userId)
                    // The username is stored here on every successful login, whether or not
                    // remember-password is checked; only the password depends on that box.
                    mmkv.encode("remember_username", loginUserName)
                    mmkv.encode("is_register", true)
                    // The check-login result comes back through these same overrides with reqType
                    // CHECK_LOGIN.
                    loginViewMode.checkLogin()
                } else {
                    hideLoadingDialog()
                    RxToast.error(
                        "(" + loginRsp.code + ")" + (if (loginRsp.message.isNullOrEmpty()) {
                            resources.getString(R.string.LoginFailed)
                        } else {
                            loginRsp.message
                        }), Toast.LENGTH_LONG
                    )
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // Hidden first so that every CHECK_LOGIN outcome, success or error, removes the
            // dialog.
            hideLoadingDialog()
            val rsp = httpStatus.rsp
            if (rsp is CheckLoginRsp) {
                val checkLoginRsp = rsp
                // Here the code is numeric and 0 means success, unlike the string code of
                // LoginRsp; for example a code of 5 with an empty msg shows "(5)" plus the
                // CheckLoginFailure text.
                if (checkLoginRsp.code != 0) {
                    hideLoadingDialog()
                    RxToast.error(
                        "(" + checkLoginRsp.code + ")" + (if (checkLoginRsp.msg.isNullOrEmpty()) {
                            resources.getString(R.string.CheckLoginFailure)
                        } else {
                            checkLoginRsp.msg
                        }), Toast.LENGTH_LONG
                    )
                } else {
                    checkLoginRsp.data?.let {
                        // Only set when data is present; otherwise MainApplication.userInfo keeps
                        // whatever it held before.
                        MainApplication.userInfo = it
                    }
                    val expired = checkLoginRsp.data?.expired
                    val isPerfect = checkLoginRsp.data?.isPerfect
                    val userCommand = checkLoginRsp.data?.userCommand
                    val mmkv = MMKV.defaultMMKV()
                    // Missing data falls back to expired true, period 0, isPerfect true and an
                    // empty command, so an empty response is stored as an expired account.
                    mmkv.encode("expired", expired ?: true)
                    mmkv.encode("vpn_valid_period", checkLoginRsp.data?.vpnExpireTime ?: 0L)
                    mmkv.encode("isPerfect", isPerfect ?: true)
                    mmkv.encode("userCommand", userCommand ?: "")
                    // Called after all writes so the next screen can read them from MMKV.
                    toMain()
                }
            }
        }
    }

    /**
     * Built on the first LOGIN failure and reused afterwards.
     */
    var dialogDoMainChoose: DialogDoMainChoose? = null
    /**
     * Hold the last hex-encoded credentials so the retry button in the host dialog can resend them
     * without reading or validating the fields again.
     */
    var encryptedUsername = ""
    var encryptedPassword = ""

    /**
     * A LOGIN failure asks SplashHelper for a host with fallback; the result is handled inside
     * lifecycleScope, so UI work runs on the main thread and is dropped once the activity is
     * destroyed.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            SplashHelper(splashAtyVM).getHostWithFallback { success ->
                lifecycleScope.launch {
                    if (success) {
                        if (dialogDoMainChoose == null) {
                            dialogDoMainChoose =
                                DialogDoMainChoose(this@LoginActivity)
                        }
                        // Listener and show only when the dialog is not already visible, so
                        // repeated failures do not reopen it.
                        if (dialogDoMainChoose != null && !dialogDoMainChoose!!.isShowing){
                            dialogDoMainChoose?.setOnTryButtonListener(object :
                                DialogDoMainChoose.OnTryButtonListener {
                                override fun tryButton() {
                                    MMKV.defaultMMKV().decodeString("current_host", "")
                                    // Resends the stored pair; its result flows again through
                                    // httpSuccess or httpFailure with reqType LOGIN.
                                    loginViewMode.login(encryptedUsername, encryptedPassword)
                                }

                                // Cancel also hides the loading dialog, since the login it
                                // belonged to will not continue.
                                override fun cancel() {
                                    Log.d("tryButton CHECK_LOGIN cancel")
                                    dialogDoMainChoose?.dismiss()
                                    hideLoadingDialog()
                                }
                            })
                            dialogDoMainChoose?.show()
                        }
                    } else {
                        // No usable host: the attempt ends with a generic login error.
                        hideLoadingDialog()
                        RxToast.error(resources.getString(R.string.LoginException))
                    }
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // A failed CHECK_LOGIN has no retry path; it logs the status message and only shows
            // the generic toast.
            hideLoadingDialog()
            android.util.Log.e("LoginActivity", resources.getString(R.string.LoginException) + httpStatus.msg)
            RxToast.error(resources.getString(R.string.LoginException))
        }
    }

    /**
     * finish() removes the login screen from the back stack, so Back from the main screen does not
     * return here.
     */
    private fun toMain() {
        startActivity(Intent(this, UIMainActivity::class.java))
        finish()
    }

    /**
     * A non-empty bind_account extra takes precedence over the remembered username when filling
     * the field.
     */
    private fun initViews() {
        val bind_account =
            intent.getStringExtra("bind_account")
        val username = MMKV.defaultMMKV().decodeString("remember_username")
        val usernameShow: String?
        if (TextUtils.isEmpty(bind_account)) {
            usernameShow = username
        } else {
            usernameShow = bind_account
        }
        // Null when remember-password was off, since that key is removed whenever the box is
        // unchecked.
        val password = MMKV.defaultMMKV().decodeString("remember_password")
        usernameEt = findViewById(R.id.et_username)
        usernameEt.setText(usernameShow)
        // The keyboard Done action repeats the tv_login validation; returning true consumes the
        // action whenever the flow stops early, and other actions return false for default
        // handling.
        usernameEt.setOnEditorActionListener(object : OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //1.检查用户名
                    val username = usernameEt.text.toString().trim()
                    if (username.isBlank()) {
                        usernameErrorTv.visibility = View.VISIBLE
                        usernameErrorTv.text = getString(R.string.please_input_username)
                        getFocusAndShowSoftInput(usernameEt)
                        return true
                    }
                    if (!CommonUtils.checkUsername(username)) {
                        usernameErrorTv.visibility = View.VISIBLE
                        usernameErrorTv.text = getString(R.string.username_input_error)
                        getFocusAndShowSoftInput(usernameEt)
                        return true
                    }
                    usernameErrorTv.visibility = View.INVISIBLE
                    usernameErrorTv.text = ""

                    //2.检查密码
                    val password = passwordEt.text.toString().trim()
                    if (password.isBlank()) {
                        passwordErrorTv.visibility = View.VISIBLE
                        passwordErrorTv.text = getString(R.string.please_input_password)
                        getFocusAndShowSoftInput(passwordEt)
                        return true
                    }
                    passwordErrorTv.visibility = View.INVISIBLE
                    passwordErrorTv.text = ""

                    // Remember preferences are written before the agreement check, so they are
                    // saved even when the login is then blocked.
                    if (rememberPasswordCB.isChecked) {
                        MMKV.defaultMMKV().encode("remember_username", username)
                        MMKV.defaultMMKV().encode("remember_password", password)
                        MMKV.defaultMMKV().encode("remember_is_checked", true)
                    } else {
                        MMKV.defaultMMKV().removeValueForKey("remember_password")
                        MMKV.defaultMMKV().encode("remember_is_checked", false)
                    }

                    if (TextUtils.isEmpty(username)) {
                        return true
                    }

                    // AES output is turned into a hex string for both fields; these are the values
                    // the retry dialog reuses.
                    encryptedUsername =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                    encryptedPassword =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt(password))
                    loginUserName = username

                    //检查是否勾选协议
                    if (!userAgreementCB.isChecked) {
                        RxToast.warning(resources.getString(R.string.ReadAgreement))
                        return true
                    }
                    loginViewMode.login(encryptedUsername,encryptedPassword)
                }
                // Reached after a login call and for any non-Done action.
                return false
            }
        })

        passwordEt = findViewById(R.id.et_password)
        // Masked by default with the big-dot transformation; PasswordVisibilityListener switches
        // between this and plain text.
        passwordEt.setTransformationMethod(PasswordTransformationMethodBigDot())
        passwordEt.setText(password)


        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener(OnClickListener { finish() })

        // Defaults to true when the key was never written, so remember-password starts checked on
        // a first launch; gray text marks the unchecked state.
        val remember_is_checked = MMKV.defaultMMKV().decodeBool("remember_is_checked", true)
        rememberPasswordCB = findViewById(R.id.cb_remember_password)
        if (!remember_is_checked) {
            rememberPasswordCB.setTextColor(Color.parseColor("#D1D1D6"))
        } else {
            rememberPasswordCB.setTextColor(Color.parseColor("#6C6C6C"))
        }
        // Set before the listener is attached, so restoring the saved state does not trigger the
        // listener's writes.
        rememberPasswordCB.isChecked = remember_is_checked
        // Unchecking removes the saved password at once, not only at the next login.
        rememberPasswordCB.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                MMKV.defaultMMKV().removeValueForKey("remember_password")
                MMKV.defaultMMKV().encode("remember_is_checked", false)
                rememberPasswordCB.setTextColor(Color.parseColor("#D1D1D6"))
            } else {
                MMKV.defaultMMKV().encode("remember_is_checked", true)
                rememberPasswordCB.setTextColor(Color.parseColor("#6C6C6C"))
            }
        }

        // The single-argument read yields false when the key is absent, so unlike
        // remember-password the agreement starts unchecked until saved as true.
        val is_checked = MMKV.defaultMMKV().decodeBool("user_agreement_is_checked")
        userAgreementTv = findViewById(R.id.tv_user_agreement)
        userAgreementCB = findViewById(R.id.cb_user_agreement)
        if (!is_checked) {
            userAgreementTv.setTextColor(Color.parseColor("#D1D1D6"))
        } else {
            userAgreementTv.setTextColor(Color.parseColor("#6C6C6C"))
        }
        // As above, the restored value is applied before the listener, so it causes no write.
        userAgreementCB.isChecked = is_checked
        userAgreementCB.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", false)
                userAgreementTv.setTextColor(Color.parseColor("#D1D1D6"))
            } else {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", true)
                userAgreementTv.setTextColor(Color.parseColor("#6C6C6C"))
            }
        }
        // Must run after userAgreementTv is assigned; it replaces the view's text with the
        // clickable version.
        initUserAgreementView(userAgreementTv)
        val cb_password_hide = findViewById<CheckBox>(R.id.cb_password_hide)
        //设置选中状态改变监听器
        cb_password_hide.setOnCheckedChangeListener(PasswordVisibilityListener())
        val tv_login = findViewById<TextView>(R.id.tv_login)
        tv_login.setOnClickListener(this)
        val tv_register = findViewById<TextView>(R.id.tv_register)
        tv_register.setOnClickListener(this)

        val tv_forget_pwd = findViewById<TextView>(R.id.tv_forget_pwd)
        tv_forget_pwd.setOnClickListener(this)
        val tv_kefu = findViewById<TextView>(R.id.tv_kefu)
        tv_kefu.setOnClickListener(this)

        // The extra tip is shown only on devices where Utils.isHarmonyOs returns true.
        if (Utils.isHarmonyOs()) {
            findViewById<TextView>(R.id.tv_hongmeng_tip).visibility = View.VISIBLE
        }
        if ("1056".isEmpty()) {
            findViewById<TextView>(R.id.tv_tip_default_psw).visibility = View.GONE
        }
    }

    /**
     * Makes two ranges of the AgreeAgreement string clickable using fixed character offsets: the
     * first opens the privacy agreement, the second the user agreement. English uses 5 to 24 and
     * 27 to the string end; other languages use 2 to 8 and 9 to 15. These offsets must match the
     * translated text, and setSpan throws IndexOutOfBoundsException if an end exceeds the string
     * length.
     */
    private fun initUserAgreementView(textView: TextView) {
        val currentLocale = resources.configuration.locale
        // Only the exact language code "en" takes this branch; every other locale uses the second
        // set of offsets.
        if (currentLocale.language.equals("en")) {
            val builder = SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            builder.setSpan(
                object : MyClickableSpan() {
                    // A tap adds a highlight span over the tapped range, reassigns the text so it
                    // shows, then opens the agreement screen with "agreement" set to the page to
                    // display.
                    override fun onClick(view: View) {
                        val spandColor = BackgroundColorSpan(Color.parseColor("#FF991A"))
                        builder.setSpan(spandColor, 5, 24, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        textView.text = builder
                        val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                        intent.putExtra("agreement", "privacy_agreement")
                        startActivity(intent)
                    }
                }, 5, 24, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            builder.setSpan(
                object : MyClickableSpan() {
                    override fun onClick(view: View) {
                        val spandColor = BackgroundColorSpan(Color.parseColor("#FF991A"))
                        // End is recomputed from the string length, so this range always runs to
                        // the last character.
                        builder.setSpan(
                            spandColor,
                            27,
                            resources.getString(R.string.AgreeAgreement).length,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                        )
                        textView.text = builder
                        val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                        intent.putExtra("agreement", "user_agreement")
                        startActivity(intent)
                    }
                }, 27,
                resources.getString(R.string.AgreeAgreement).length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            textView.text = builder
            // ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
            textView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            val builder = SpannableStringBuilder(resources.getString(R.string.AgreeAgreement))
            builder.setSpan(
                object : MyClickableSpan() {
                    override fun onClick(view: View) {
                        val spandColor = BackgroundColorSpan(Color.parseColor("#FF991A"))
                        builder.setSpan(spandColor, 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        textView.text = builder
                        val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                        intent.putExtra("agreement", "privacy_agreement")
                        startActivity(intent)
                    }
                }, 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            builder.setSpan(
                object : MyClickableSpan() {
                    override fun onClick(view: View) {
                        val spandColor = BackgroundColorSpan(Color.parseColor("#FF991A"))
                        builder.setSpan(spandColor, 9, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                        textView.text = builder
                        val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                        intent.putExtra("agreement", "user_agreement")
                        startActivity(intent)
                    }
                }, 9, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            textView.text = builder
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Login, register, forgot-password and support clicks all arrive here, dispatched on view id.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                R.id.tv_login -> {
                    //1.检查用户名
                    val username = usernameEt.text.toString().trim()
                    if (username.isBlank()) {
                        usernameErrorTv.visibility = View.VISIBLE
                        usernameErrorTv.text = getString(R.string.please_input_username)
                        getFocusAndShowSoftInput(usernameEt)
                        return
                    }
                    if (!CommonUtils.checkUsername(username)) {
                        usernameErrorTv.visibility = View.VISIBLE
                        usernameErrorTv.text = getString(R.string.username_input_error)
                        getFocusAndShowSoftInput(usernameEt)
                        return
                    }
                    usernameErrorTv.visibility = View.INVISIBLE
                    usernameErrorTv.text = ""

                    //2.检查密码
                    val password = passwordEt.text.toString().trim()
                    if (password.isBlank()) {
                        passwordErrorTv.visibility = View.VISIBLE
                        passwordErrorTv.text = getString(R.string.please_input_password)
                        getFocusAndShowSoftInput(passwordEt)
                        return
                    }
                    passwordErrorTv.visibility = View.INVISIBLE
                    passwordErrorTv.text = ""

                    // Same order as the Done handler: remember preferences are saved first, then
                    // credentials are encrypted, and the agreement is checked just before the
                    // request.
                    if (rememberPasswordCB.isChecked) {
                        MMKV.defaultMMKV().encode("remember_username", username)
                        MMKV.defaultMMKV().encode("remember_password", password)
                        MMKV.defaultMMKV().encode("remember_is_checked", true)
                    } else {
                        MMKV.defaultMMKV().removeValueForKey("remember_password")
                        MMKV.defaultMMKV().encode("remember_is_checked", false)
                    }

                    if (TextUtils.isEmpty(username)) {
                        return
                    }

                    encryptedUsername =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                    encryptedPassword =
                        AESUtil.byteArrayToHexStr(AESUtil.encrypt(password))
                    loginUserName = username

                    //检查是否勾选协议
                    if (!userAgreementCB.isChecked) {
                        RxToast.warning(resources.getString(R.string.ReadAgreement))
                        return
                    }

                    loginViewMode.login(encryptedUsername,encryptedPassword)
                }

                // The register URL is cached in memory after the first fetch. Without it, a fresh
                // URL is fetched, saved to MMKV if changed, and opened. On error the MMKV copy is
                // used, and if that is empty nothing happens.
                R.id.tv_register -> {
                    if (TextUtils.isEmpty(registerHost)) {
                        val mmkvHost =
                            MMKV.defaultMMKV().decodeString("register_host", "")
                        loginViewMode.getRegisterHost(object : AsyncBodyCallback {
                            override suspend fun suc(body: String) {
                                // Writes only when the fetched URL differs from the stored one.
                                if (body != mmkvHost) {
                                    MMKV.defaultMMKV().encode("register_host", body)
                                }
                                registerHost = body
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(body)
                                    )
                                )
                            }

                            override fun err() {
                                if (!TextUtils.isEmpty(mmkvHost)) {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(mmkvHost)
                                        )
                                    )
                                }
                            }
                        })
                    } else {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(registerHost)
                            )
                        )
                    }
                }

                // Same fetch, cache and fallback pattern as register, using the kefu_host key and
                // the kefuHost field.
                R.id.tv_kefu -> {
                    if (TextUtils.isEmpty(kefuHost)) {
                        val mmkvHost = MMKV.defaultMMKV().decodeString("kefu_host", "")
                        loginViewMode.getKefuHost(object : AsyncBodyCallback {
                            override suspend fun suc(body: String) {
                                if (body != mmkvHost) {
                                    MMKV.defaultMMKV().encode("kefu_host", body)
                                }
                                kefuHost = body
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(body)))
                            }

                            override fun err() {
                                if (!TextUtils.isEmpty(mmkvHost)) {
                                    startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(mmkvHost))
                                    )
                                }
                            }
                        })
                    } else {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(kefuHost)))
                    }
                }

                R.id.tv_forget_pwd -> {
                    val intent = Intent(applicationContext, ForGetPwdActivity::class.java)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * In-memory only, so they are lost when the activity is recreated; the MMKV copies then serve
     * only as the error fallback.
     */
    var registerHost = ""
    var kefuHost = ""

    /**
     * HideReturnsTransformationMethod leaves ordinary characters visible, which is what makes the
     * password readable while the box is checked.
     */
    private inner class PasswordVisibilityListener : OnCheckedChangeListener {
        @SuppressLint("WrongConstant")
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                passwordEt.setTransformationMethod(
                    HideReturnsTransformationMethod.getInstance()
                )
            } else {
                passwordEt.setTransformationMethod(PasswordTransformationMethodBigDot())
            }
        }
    }

    /**
     * When the request code matches and data is present, both fields are filled from the extras; a
     * missing extra gives null, which setText shows as empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_TO_REGISTER_REQUEST_CODE && data != null) {
            //1.用户名
            usernameEt.setText(data.extras?.getString("username"))
            //2.密码
            passwordEt.setText(data.extras?.getString("password"))
        }

    }

    companion object {
        /**
         * Request code matched in onActivityResult.
         */
        private const val LOGIN_TO_REGISTER_REQUEST_CODE = 1
        /**
         * Public so other screens can refer to this result code.
         */
        const val REGISTER_TO_LOGIN_RESULT_CODE = 2
    }

    /**
     * Focus is requested first because showSoftInput works on the focused view; SHOW_IMPLICIT
     * means the system may decline to show the keyboard.
     */
    private fun getFocusAndShowSoftInput(editText: EditText) {
        editText.requestFocus()
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
