/*
 * Lets the user bind a phone number, or an email when the "isPhone" extra is false, to the account
 * stored under "remember_username". Both buttons read the same input into phoneNumber. The code
 * button asks BandphoneAtyVM for a verification code, and the bind button sends the number,
 * account, code and stored "ph_token" to it. Results return through statusData: Loading opens a
 * loading dialog, and Success or Failure closes it and shows a toast. A sent code starts the
 * 60-second resend countdown, and a successful bind rewrites stored credentials and opens
 * LoginActivity.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider

import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseNotTitleActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.Utils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.SingSuccessViewDialog

class BandPhoneActivity : BaseNotTitleActivity() {
    /**
     * Assigned only in the Loading branch, so the Success and Failure branches rely on a Loading
     * status having arrived first for the same request.
     */
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    private lateinit var et_phone_number: EditText
    private lateinit var aiBack: AppCompatImageView
    private lateinit var tv_sms_code: TextView
    private lateinit var tv_account: TextView
    private lateinit var tv_title: TextView
    private lateinit var et_sms_code: EditText
    var isBandPhone = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.gray_EEF4FF)
        window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        // A missing extra defaults to phone mode; only an explicit false switches the screen and
        // its checks to email.
        isBandPhone = intent.getBooleanExtra("isPhone", true)
        setContentView(R.layout.activity_band_phone)
        val vm = ViewModelProvider(this).get(
            BandphoneAtyVM::class.java)
        et_phone_number = findViewById(R.id.et_phone_number)
        tv_account = findViewById(R.id.tv_account)
        tv_title = findViewById(R.id.tv_title)
        et_sms_code = findViewById(R.id.et_sms_code)
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener { finish() }
        tv_sms_code = findViewById(R.id.tv_sms_code)
        tv_sms_code.setOnClickListener {
            phoneNumber = et_phone_number.text.toString().trim()
            if (isBandPhone) {
                // The code button only checks for a leading "1" and a length of exactly 11, so
                // "12345678901" passes here. The bind button checks with Utils.isPhoneNumber
                // instead.
                if (!phoneNumber.startsWith("1") || phoneNumber.length != 11) {
                    RxToast.warning(resources.getString(R.string.correctPhoneNumber))
                    return@setOnClickListener
                }
                vm.getSMSCode(phoneNumber)
            } else {
                if (!Utils.isEmail(phoneNumber)) {
                    RxToast.warning(resources.getString(R.string.correctPhoneEmail))
                    return@setOnClickListener
                }
                vm.getSMSCode(phoneNumber)
            }
        }
        findViewById<View>(R.id.btn_band).setOnClickListener {
            phoneNumber = et_phone_number.text.toString().trim()
            if (isBandPhone) {
                if (!Utils.isPhoneNumber(phoneNumber)) {
                    RxToast.warning(resources.getString(R.string.correctPhoneNumber))
                    return@setOnClickListener
                }
            } else {
                if (!Utils.isEmail(phoneNumber)) {
                    RxToast.warning(resources.getString(R.string.correctPhoneEmail))
                    return@setOnClickListener
                }
            }
            val sms_code = et_sms_code.text.toString().trim()
            // Codes of four or more characters are accepted, so "123" is rejected while "1234" and
            // "123456" pass.
            if (sms_code.length < 4) {
                RxToast.warning(resources.getString(R.string.correctCode))
                return@setOnClickListener
            }

            // The empty-string defaults cover missing keys, which is what the later non-null
            // assertions on the account and token depend on.
            val vpn_account =   MMKV.defaultMMKV().decodeString("remember_username", "")
            val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            val params: MutableMap<String, String> = mutableMapOf()
            params["phoneNumber"] = phoneNumber
            params["vpnAccount"] = vpn_account!!
            params["SMSCode"] = sms_code
            params["phToken"] = token
            vm.bandPhone(params)
        }
        if(!isBandPhone) {
            tv_title.text = resources.getString(R.string.bindingEmail)
            et_phone_number.hint = resources.getString(R.string.email)
            tv_account.text = resources.getString(R.string.email)
        }
        initVM(vm)
    }

    /**
     * Written by both click handlers and read later by the success dialog, so it holds whatever
     * the input contained at the most recent click.
     */
    internal var phoneNumber = ""
    private fun initVM(viewModel: BandphoneAtyVM) {
        viewModel.statusData.observe(
            this
        ) { httpStatus: HttpStatus? ->
            if (httpStatus is HttpStatus.Loading) {
                // Any request type other than GETSMSCODE is treated as a binding request, both
                // here and in the Success and Failure branches.
                if(httpStatus.reqType == HttpReqType.GETSMSCODE) {
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage(resources.getString(R.string.ObtainingVerificationCode))
                    rxDialogShapeLoading.show()
                }else{
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage(resources.getString(R.string.nowBinding))
                    rxDialogShapeLoading.show()
                }
            } else if (httpStatus is HttpStatus.Success) {
                rxDialogShapeLoading.cancel()
                if(httpStatus.reqType == HttpReqType.GETSMSCODE) {
                    val rsp = httpStatus.rsp as GetSMSCodeRsp
                    val code = rsp.code
                    // Only a response code of 1000 counts as sent. A null or any other code shows
                    // a warning with the server message appended, and the countdown does not
                    // start.
                    if (code == null || code != 1000) {
                        RxToast.warning(resources.getString(R.string.VerificationCodeSentFail) + rsp.message)
                    } else {
                        RxToast.success(resources.getString( R.string.VerificationCodeSent))
                        countDown()
                    }
                }else{
                    // The bind response is read through the same GetSMSCodeRsp shape, using the
                    // same 1000 success code.
                    val rsp = httpStatus.rsp as GetSMSCodeRsp
                    val code = rsp.code
                    if (code == null || code != 1000) {
                        RxToast.warning(resources.getString(R.string.BingIngFail) + rsp.message)
                    }else{
                        val dialog = SingSuccessViewDialog(this, R.mipmap.binding_time, false)
                        dialog.showDialog()
                        // Only the cancel callback is overridden, so the credential reset and
                        // navigation below happen only when that callback fires.
                        dialog.setOnDialogClickListener(object : SingSuccessViewDialog.OnDialogClickListener {

                            override fun onCancelClickListener() {
                                // The bound phone or email becomes the remembered username. Both
                                // tokens and the current node are cleared so the login screen
                                // starts without the old session, and the value is also passed as
                                // "bind_account".
                                MMKV.defaultMMKV().encode("remember_username", phoneNumber)
                                MMKV.defaultMMKV().removeValueForKey("ph_token")
                                MMKV.defaultMMKV().removeValueForKey("token")
                                MMKV.defaultMMKV().removeValueForKey("current_node")
                                val intent = Intent(
                                    CommonUtils.getApp(),
                                    LoginActivity::class.java
                                )
                                intent.putExtra("bind_account", phoneNumber)
                                this@BandPhoneActivity.startActivity(intent)
                                // Finishing removes this screen so going back from login does not
                                // return to binding.
                                this@BandPhoneActivity.finish()
                                dialog.dismiss()
                            }
                        })

                    }
                }
            } else if (httpStatus is HttpStatus.Failure) {
                rxDialogShapeLoading.cancel()
                if(httpStatus.reqType == HttpReqType.GETSMSCODE) {
                    RxToast.warning(resources.getString(R.string.GetSmsFail)  + httpStatus.msg)
                }else{
                    RxToast.warning(resources.getString(R.string.BingIngFail)+"："  + httpStatus.msg)
                }

            }
        }
    }

    var countDownTimer: CountDownTimer? = null
    fun countDown() {
        tv_sms_code.isEnabled = false
        // Runs for 60000 ms with a tick every 1000 ms. A tick at 59000 ms shows "59 S", and
        // onFinish re-enables the button and restores its label. The button stays disabled
        // throughout, which blocks a second code request during the count.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tv_sms_code.text = (millisUntilFinished / 1000).toString() + " S"
            }

            override fun onFinish() {
                tv_sms_code.isEnabled = true
                tv_sms_code.text = resources.getString(R.string.ObtainVerificationCode)
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from writing to the button's views after the activity is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
    }
}
