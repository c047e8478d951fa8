/*
 * A password-reset screen that sends an SMS code to the entered user name and then submits a new
 * password, both allowed only after the slide bar reaches its maximum. The click handlers check
 * the inputs, show a loading indicator and call `ForGetPwdVM`. The outcomes come back through
 * `httpSuccess` and `httpFailure`, which pick the request by `reqType`, hide the loading indicator
 * and show a toast. A `java.util.Timer` counts down on a background thread and posts label updates
 * to the UI thread to re-enable the send button.
 */
package com.galdalio.clash.act

import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseNotTitleActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.SendSmsRsp
import com.galdalio.clash.view.PasswordTransformationMethodBigDot
import com.galdalio.clash.view.RxToast
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch

/**
 * One activity object acts as the seek bar listener and as the listener for both
 * password-visibility checkboxes, telling the checkboxes apart by view id.
 */
class ForGetPwdActivity : BaseNotTitleActivity(),SeekBar.OnSeekBarChangeListener,CompoundButton.OnCheckedChangeListener {

    lateinit var seekBar: SeekBar
    lateinit var sb_tv: TextView
    lateinit var send_sms_tv: TextView
    lateinit var et_username: EditText
    lateinit var et_sms_code: EditText
    lateinit var et_password: EditText
    lateinit var et_password_check : EditText

    /**
     * Seconds shown on the resend label; it is reset to 60 by `startTimer` and decremented on the
     * timer thread.
     */
    var sms_timer_num = 60
    /**
     * Null whenever no countdown is running; `stopTimer` clears both fields, so it can be called
     * repeatedly or before any countdown.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null


    private lateinit var forGetPwdVM: ForGetPwdVM
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        showBack()

        val topLayoutView: View = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        setupUI(topLayoutView)

        initView()
    }

    private fun initView() {
        // The view model is stored in `forGetPwdVM` through `also` in the same expression that
        // passes it to `observe`, so the field is set before any click handler can use it.
        observe(this, ViewModelProvider(this).get(ForGetPwdVM::class.java).also { forGetPwdVM = it })

        seekBar = findViewById(R.id.sb)
        sb_tv = findViewById(R.id.tv_seekbar)
        send_sms_tv = findViewById(R.id.send_sms_tv)
        et_username = findViewById(R.id.et_username)
        et_sms_code = findViewById(R.id.et_sms_code)
        et_password = findViewById(R.id.et_password)
        et_password_check = findViewById(R.id.et_password_check)

        findViewById<CheckBox>(R.id.cb_password_hide).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.cb_password_check_hide).setOnCheckedChangeListener(this)
        seekBar.setOnSeekBarChangeListener(this)
        findViewById<TextView>(R.id.tv_change_password).setOnClickListener {
            // Both requests need the slide verification first.
            if (seekBar.progress != seekBar.max) {
                RxToast.error(resources.getString(R.string.slide_verification))
            } else if(checkInput()){
                showLoading("",this)
                // All four fields are trimmed before sending, the same way `checkInput` trimmed
                // them when validating.
                forGetPwdVM.phChangeForget(et_username.text.toString().trim(),et_password.text.toString().trim(),et_password_check.text.toString().trim(),et_sms_code.text.toString().trim())
            }
        }
        send_sms_tv.setOnClickListener {
            if (seekBar.progress != seekBar.max) {
                RxToast.error(resources.getString(R.string.slide_verification))
            } else if(et_username.text.toString().trim().isNotEmpty()){
                showLoading("",this)
                // The button is disabled as soon as it is tapped and is re-enabled only when the
                // countdown ends, not by the request's result, so a failed send still waits out
                // the timer.
                send_sms_tv.isEnabled = false
                forGetPwdVM.phPwdSMSCode(et_username.text.toString().trim())
                startTimer()
            }else{
                RxToast.error(resources.getString(R.string.enterPhoneNumber))
            }
        }

    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        when(httpStatus.reqType){
            HttpReqType.PwdSMSCode -> {
                hideLoading()
                launch {
                    val data = (httpStatus.rsp as SendSmsRsp)
                    // Only a response code equal to "1000" counts as success; any other code shows
                    // the failure text followed by the server's message.
                    if(data.code == "1000"){
                        RxToast.success(resources.getString(R.string.SendingSMSSuccessfully))
                    }else{
                        RxToast.error(resources.getString(R.string.SendingSMSFailed)+data.message)
                    }
                }
            }
            HttpReqType.ChangeForget -> {
                hideLoading()
                launch {
                    val data = (httpStatus.rsp as SendSmsRsp)
                    if(data.code == "1000"){
                        RxToast.success(resources.getString(R.string.ModifiedSuccessfully))
                        // The activity closes only on a successful change; on failure it stays
                        // open so the form can be submitted again.
                        finish()
                    }else{
                        RxToast.error(resources.getString(R.string.ModificationFailed)+data.message)
                    }
                }
            }
            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        when(httpStatus.reqType){
            HttpReqType.PwdSMSCode -> {
                hideLoading()
                launch {
                    RxToast.error(resources.getString(R.string.SendingSMSFailed)+httpStatus.msg)
                }
            }
            HttpReqType.ChangeForget -> {
                hideLoading()
                launch {
                    RxToast.error(resources.getString(R.string.PasswordRetrievalFailed)+httpStatus.msg)
                }
            }
            else -> {}
        }
    }

    /**
     * Checks the fields in order (user name, SMS code, password, confirmation) and reports only
     * the first empty one. It returns true only when all four are non-empty after trimming and the
     * two passwords are equal, so a whitespace-only field counts as empty.
     */
    private fun checkInput(): Boolean {
        val username = et_username.text.toString().trim()
        val sms_code = et_sms_code.text.toString().trim()
        val password = et_password.text.toString().trim()
        val password_check = et_password_check.text.toString().trim()

        if(username.isNotEmpty()){
            if(sms_code.isNotEmpty()){
                if(password.isNotEmpty()){
                    if(password_check.isNotEmpty()){
                        // The mismatch check runs only after both password fields are filled.
                        if(password != password_check ){
                            RxToast.error(resources.getString(R.string.checkPsw))
                            return false
                        }
                        return true
                    }else{
                        RxToast.error( resources.getString(R.string.enterConfirmation)+ resources.getString(R.string.password) )
                        return false
                    }
                }else{
                    RxToast.error( resources.getString(R.string.PleaseEnter)+ resources.getString(R.string.password) )
                    return false
                }
            }else{
                RxToast.error( resources.getString(R.string.PleaseEnter)+ resources.getString(R.string.sms_code) )
                return false
            }
        }else{
            RxToast.error(resources.getString(R.string.phoneOrEmail))
            return false
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Uses the bar's current progress rather than the argument; success is reached only at the
        // maximum. Nothing in this class resets the bar; both requests wait until it is reached.
        if(seekBar != null && seekBar.progress == seekBar.max){
            sb_tv.text = resources.getString(R.string.verification_success)
            // `Context.getColor` exists from API 23; older devices take the colour through the
            // `getColorStateList` lookup instead.
            if (Build.VERSION.SDK_INT >= 23) {
                sb_tv.setTextColor(getColor(R.color.white))
            } else {
                sb_tv.setTextColor(resources.getColorStateList(R.color.white))
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Releasing the bar short of its maximum puts the prompt back in yellow. Releasing it at the
     * maximum changes nothing, so the success label set in `onProgressChanged` stays.
     */
    override fun onStopTrackingTouch( seekBar: SeekBar?) {
        if(seekBar?.progress == seekBar?.max ){
        }else{
            sb_tv.text = resources.getString(R.string.slide_verification)
            if (Build.VERSION.SDK_INT >= 23) {
                sb_tv.setTextColor(getColor(R.color.yellow))
            } else {
                sb_tv.setTextColor(resources.getColorStateList(R.color.yellow))
            }
        }
    }

    /**
     * When a box is checked, its password field shows plain text; when it is unchecked, the field
     * is masked with the big-dot transformation.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when(buttonView?.id){
            R.id.cb_password_hide -> {
                if(isChecked){
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }else{
                    et_password.transformationMethod = PasswordTransformationMethodBigDot()
                }
            }
            R.id.cb_password_check_hide -> {
                if(isChecked){
                    et_password_check.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }else{
                    et_password_check.transformationMethod = PasswordTransformationMethodBigDot()
                }
            }
        }
    }


    /**
     * A new countdown fires immediately and then every 1000 ms. Ticks show Resend60 down to
     * Resend0, which is 61 ticks. The 62nd tick, about 61 seconds after the tap, restores the send
     * label and enables the button.
     */
    private fun startTimer() {
        sms_timer_num = 60
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                // The counter is read and decremented only on the timer thread. View changes go
                // through `runOnUiThread` because views must not be touched from the timer thread.
                if (sms_timer_num >= 0) {
                    // The value is read before posting, so the label shows each number in turn.
                    val num = sms_timer_num
                    runOnUiThread {
                        send_sms_tv.text = resources.getString(R.string.Resend)+num
                        send_sms_tv.isEnabled = false
                    }
                    sms_timer_num--
                } else {
                    runOnUiThread {
                        send_sms_tv.text = resources.getString(R.string.send_sms_code)
                        send_sms_tv.isEnabled = true
                    }
                    // Stopping from inside `run` cancels the task, so no further ticks follow the
                    // final label reset.
                    stopTimer()
                }
            }
        }
        timer?.schedule(timerTask, 0, 1000)
    }

    /**
     * The task is cancelled before the timer, and then `purge` and `cancel` release the timer
     * thread. Nulling both fields lets a later `startTimer` create fresh ones.
     */
    private fun stopTimer() {
        timerTask?.cancel()
        timer?.purge()
        timer?.cancel()
        timerTask = null
        timer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so no further ticks post updates to this activity's views after it
        // is destroyed.
        stopTimer()
    }
}
