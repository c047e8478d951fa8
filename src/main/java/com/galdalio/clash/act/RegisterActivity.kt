/*
 * Runs a registration screen with a username field, two password fields and a slider the user must
 * drag to its end. Tapping register first checks the slider, then checkInput validates the fields
 * and stores their trimmed text in properties. doRegisterByEncryption builds a JSON object from
 * those properties, AES-encrypts and hex-encodes it, and passes it to RegisterAtyVM. onCreate
 * observes the view model's status: Loading opens a progress dialog, and Success or Failure closes
 * it. A success reply with code "10000" saves values in MMKV and opens LoginActivity.
 */
package com.galdalio.clash.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.log.Log
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.RegisterRsp
import com.galdalio.clash.util.AESUtil
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.SlidingVerification
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

/**
 * Handles clicks on two text views, register and login, which initView wires to this activity.
 */
class RegisterActivity : BaseActivity(), View.OnClickListener {
    private lateinit var usernameEt : EditText
    private lateinit var passwordEt : EditText
    private lateinit var passwordEtCheck : EditText
    private lateinit var usernameErrorTv : TextView
    private lateinit var passwordErrorTv : TextView
    /**
     * These three are assigned only inside checkInput. Any reader, including the success branch of
     * observeStatus, depends on checkInput having run first.
     */
    private lateinit var username : String
    private lateinit var password : String
    private lateinit var passwordCheck : String
    private lateinit var verificationSv : SlidingVerification
    private lateinit var verificationTipTv : TextView
    //进度窗口
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Takes the first child of the content frame, which is the root of activity_register, and
        // hands it to setupUI from BaseActivity.
        val contentView = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        setupUI(contentView)
        initView()
        // ViewModelProvider(this) returns the one RegisterAtyVM scoped to this activity, so the
        // observer and later register calls share its state.
        val vm = ViewModelProvider(this).get(RegisterAtyVM::class.java)
        observeStatus(vm)
    }

    private fun observeStatus(vm: RegisterAtyVM) {
        // The observer is bound to this activity's lifecycle, so its callbacks run on this
        // activity.
        vm.statusData.observe(this) { status ->
            when (status) {
                is HttpStatus.Loading -> {
                    // Each Loading builds a new dialog. Success and Failure cancel the most
                    // recently built one, so a Loading must arrive before either of them.
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage("注册中...")
                    rxDialogShapeLoading.show()
                }
                is HttpStatus.Success -> {
                    rxDialogShapeLoading.cancel()
                    // The cast assumes this view model only reports RegisterRsp as a success
                    // payload. Any other type throws ClassCastException here.
                    val rsp = status.rsp as RegisterRsp
                    if (rsp.code == "10000") {
                        RxToast.success("注册成功")
                        val mmkv = MMKV.defaultMMKV()
                        // username holds the trimmed value from the last checkInput, which is the
                        // name that was just registered.
                        mmkv.encode("remember_username", username)
                        MMKV.defaultMMKV().encode("is_register", true)
                        MMKV.defaultMMKV().encode("note_default_psw", true)
                        this@RegisterActivity.startActivity(Intent(
                            this,
                            LoginActivity::class.java
                        ))
                        // Finishing after starting LoginActivity removes this form from the back
                        // stack.
                        this@RegisterActivity.finish()
                    } else {
                        // The toast shows the server code and message together. For example, code
                        // "X" with message "Y" reads 注册失败:(X)Y.
                        RxToast.error("注册失败:(" + rsp.code + ")" + rsp.message)
                    }
                }
                is HttpStatus.Failure -> {
                    rxDialogShapeLoading.cancel()
                    RxToast.error("注册失败:" + status.msg)
                }
            }
        }
    }

    private fun initView(){
        usernameEt = findViewById(R.id.et_username)
        passwordEt = findViewById(R.id.et_password)
        passwordEtCheck = findViewById(R.id.et_password_check)
        // Both password fields start masked. Their checkboxes switch them between plain and masked
        // text.
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEtCheck.transformationMethod = PasswordTransformationMethodBigDot()
        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)
        val cbShow : CheckBox = findViewById(R.id.cb_password_hide)
        cbShow.setOnCheckedChangeListener(PasswordVisibilityListener())
        val cbShowCheck : CheckBox = findViewById(R.id.cb_password_hide_check)
        // Each checkbox gets its own listener instance, and the listener picks its field by the
        // button's id.
        cbShowCheck.setOnCheckedChangeListener(PasswordVisibilityListener())
        verificationSv = findViewById(R.id.sv_verification)
        verificationSv.setOnSeekBarChangeListener(SlideVerificationListener())
        verificationTipTv = findViewById(R.id.tv_verification_tip)
        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
    }

    //使用aes算法，加密字符串
    fun doRegisterByEncryption() {
        // This gets the same view model instance that onCreate observes, so its status updates
        // reach observeStatus.
        val vm = ViewModelProvider(this@RegisterActivity).get(RegisterAtyVM::class.java)
        // checkPassword is filled from password. checkInput has already required both password
        // fields to be equal, so the value matches passwordCheck.
        val jsonObject = JsonObject()
        jsonObject.addProperty("androidDevice", username)
        jsonObject.addProperty("password", password)
        jsonObject.addProperty("checkPassword", password)
        jsonObject.addProperty("invitationCode", "1056")
        jsonObject.addProperty("clientIp", Utils.getIPAddress())
        jsonObject.addProperty("from", "5")
        // The JSON text is encrypted, turned into a hex string and sent as the only entry, "data".
        vm.registerByEncryption(
            mutableMapOf(
                "data" to AESUtil.byteArrayToHexStr(
                    AESUtil.encrypt(jsonObject.toString())
                )
            )
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_register -> {
                // Registering needs the slide verification first.
                if (verificationSv.progress < verificationSv.max) {
                    RxToast.error(getString(R.string.slide_verification))
                } else if (checkInput()){
                    doRegisterByEncryption()
                }
            }
            R.id.tv_login -> {
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Checks run in order: username blank, username format, password blank, confirmation blank,
     * then mismatch. The first failure stops the rest. Values are trimmed before they are
     * compared, so "abc " and "abc" match. Both password fields share one error view.
     */
    private fun checkInput() : Boolean{
        username = usernameEt.text.toString().trim()
        if (username.isBlank()) {
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.setText(R.string.please_input_username)
            getFocusAndShowSoftInput(usernameEt)
            return false
        }else if (!CommonUtils.checkUsername(username)){
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.setText(R.string.username_input_error1)
            getFocusAndShowSoftInput(usernameEt)
            return false
        } else{
            usernameErrorTv.visibility = View.INVISIBLE
            usernameErrorTv.text = ""
        }
        password = passwordEt.text.toString().trim()
        if (password.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.setText(R.string.please_input_password)
            getFocusAndShowSoftInput(passwordEt)
            return false
        }
        passwordCheck = passwordEtCheck.text.toString().trim()
        if (passwordCheck.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.setText(R.string.please_input_password_check)
            getFocusAndShowSoftInput(passwordEtCheck)
            return false
        }else if (password != passwordCheck){
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.setText(R.string.please_input_password_double_err)
            return false
        }else{
            passwordErrorTv.visibility = View.INVISIBLE
            passwordErrorTv.text = ""
        }
        return true
    }

    private fun getFocusAndShowSoftInput(et: EditText){
        // Focus is requested first because the input method attaches to the focused view.
        et.requestFocus()
        val imm = et.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et, InputMethodManager.SHOW_FORCED)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * A checked box shows the field's text plainly, and an unchecked box puts back the big-dot
     * masking.
     */
    private inner class PasswordVisibilityListener: CompoundButton.OnCheckedChangeListener{
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when(buttonView?.id){
                R.id.cb_password_hide -> if(isChecked){
                    passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }else{
                    passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
                }
                R.id.cb_password_hide_check -> if(isChecked){
                    passwordEtCheck.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }else{
                    passwordEtCheck.transformationMethod = PasswordTransformationMethodBigDot()
                }
            }
        }
    }

    /**
     * Only the release callback does any work. The other two callbacks are empty.
     */
    inner class SlideVerificationListener: SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }

        /**
         * The slider is judged only when the finger lifts. A release below max snaps it back to 0.
         * Reaching max disables it, pins it at max, shows the success tip and restyles the track.
         * checkInput then runs at once so field errors appear before register is tapped; its
         * result is not used here.
         */
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            seekBar?.let {
                Log.d("it.progress==>${it.progress}")
                if (it.progress >= it.max){
                    it.isEnabled = false
                    // Only verificationSv uses this listener, so this sets the same slider as it
                    // to max.
                    verificationSv.progress = it.max
                    verificationTipTv.text = getString(R.string.verification_success)
                    verificationTipTv.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.black))
                    verificationSv.setProgressDrawableTiled(getDrawable(R.drawable.login_btn_bg_selector))
                    checkInput()
                }else{
                    it.progress = 0
                }
            }
        }
    }
}
