/*
 * Shows the user's withdrawable reward balance and submits a withdrawal to the account typed on
 * screen. On start it asks the view model for the balance. The button checks the account and
 * amount, sets isWithdrawing and fetches the balance again. Only that new balance response then
 * calls appRewardAmount. One observer handles every status and picks its branch by request type,
 * so isWithdrawing is the shared flag that puts the two requests in order.
 */
package com.galdalio.clash.act

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppDataInfoRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class ZFBTXActivity : BaseActivity() {
    /**
     * Stays empty until a balance response succeeds, and the button refuses to withdraw while it
     * is empty.
     */
    private var rewardAmount: String = ""
    private var zfbAccount: String = ""
    /**
     * Set by the button and cleared when a balance request fails; while true, the next successful
     * balance response submits the withdrawal.
     */
    private var isWithdrawing: Boolean = false
    private lateinit var et_zfb_account: EditText
    private lateinit var tv_can_reward_amount: TextView
    private lateinit var et_tixian_amount: EditText
    /**
     * Assigned only in the button handler, which runs before any withdrawal request reads it.
     */
    private lateinit var txAmount: String
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_zfbtx)
        showTitleBar("现金奖励提现")
        initView()
    }

    private fun initView() {
        val vm = ViewModelProvider(this).get(ZFBTXAtyVM::class.java)
        vm.statusData.observe(this) {
            when (it) {
                is HttpStatus.Loading -> {
                    // A new dialog is built for each request, and Success and Failure cancel
                    // whichever one was built last.
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    if (it.reqType == HttpReqType.APPDATAINFO) {
                        rxDialogShapeLoading.setMessage("正在获取可提现余额...")
                    } else {
                        rxDialogShapeLoading.setMessage("正在提现...")
                    }
                    rxDialogShapeLoading.show()
                }

                is HttpStatus.Success -> {
                    rxDialogShapeLoading.cancel()
                    if (it.reqType == HttpReqType.APPDATAINFO) {
                        val rsp = (it.rsp as AppDataInfoRsp)
                        if (rsp.code != 1000) {
                            RxToast.warning("获取可提现金额失败，请重试")
                            isWithdrawing = false
                            tv_can_reward_amount.setText("重试")
                            tv_can_reward_amount.setOnClickListener {
                                // The retry does nothing if no phone number is stored.
                                MMKV.defaultMMKV().decodeString("remember_username")?.let { phone ->
                                    vm.appDataInfo(phone)
                                }
                            }
                        } else {
                            // Throws if the response has no data or no amount.
                            rewardAmount = rsp.data?.rewardTotalAmount!!
                            tv_can_reward_amount.setText(rewardAmount + " " + "元")
                            // Needed because setOnClickListener makes the view clickable again, so
                            // this turns off the retry handler once the balance loads.
                            tv_can_reward_amount.setClickable(false)
                            //如果是用户点击提现  则接下来进行实际提现
                            if (isWithdrawing) {
                                vm.appRewardAmount(
                                    MMKV.defaultMMKV().decodeString("remember_username", "")!!, txAmount, zfbAccount
                                )
                            }
                        }

                    } else {
                        var rsp = it.rsp as GetSMSCodeRsp
                        if (rsp.code != 1000) {
                            RxToast.warning("提现失败:" + rsp.message)
                        } else {
                            RxToast.success("提现发起成功，请等待到账")
                            // Result code 101 tells the caller that the withdrawal was started.
                            setResult(101)
                            finish()
                        }
                    }

                }

                is HttpStatus.Failure -> {
                    rxDialogShapeLoading.cancel()
                    if (it.reqType == HttpReqType.APPDATAINFO) {
                        // The withdrawal waits for the next tap on the button, not this retry.
                        isWithdrawing = false
                        RxToast.warning("获取可提现金额失败，请检查网络")
                        tv_can_reward_amount.setOnClickListener {
                            MMKV.defaultMMKV().decodeString("remember_username")?.let { phone ->
                                vm.appDataInfo(phone)
                            }
                        }
                    } else {
                        RxToast.warning("提现失败，请检查网络")
                    }

                }
            }

        }
        et_zfb_account = findViewById<EditText>(R.id.et_zfb_account)
        tv_can_reward_amount = findViewById<TextView>(R.id.tv_can_reward_amount)
        et_tixian_amount = findViewById<EditText>(R.id.et_tixian_amount)
        // First balance fetch, skipped when no phone number is stored.
        MMKV.defaultMMKV().decodeString("remember_username")?.let { phone ->
            vm.appDataInfo(phone)
        }
        findViewById<View>(R.id.btn_tixian).setOnClickListener {
            zfbAccount = et_zfb_account.text.toString().trim()
            txAmount = et_tixian_amount.text.toString().trim()
            // Rejects accounts shorter than three characters, e.g. "ab".
            if (zfbAccount.length == 0 || zfbAccount.length < 3) {
                RxToast.warning("请输入有效的支付宝账号")
                return@setOnClickListener
            }
            // Checks the format first so that toFloat below cannot fail on this value.
            if (!isNumber(txAmount)) {
                RxToast.warning("请输入有效的金额")
                return@setOnClickListener
            }
            if (rewardAmount.length == 0) {
                RxToast.warning("未能获取到可提现金额，请重试")
                return@setOnClickListener
            }
            // Compared with the balance from the last response, so "30.5" against "30" is refused.
            if (txAmount.toFloat() > rewardAmount.toFloat()) {
                RxToast.warning("已超过可提现金额")
                return@setOnClickListener
            }
            // The balance is fetched again, and the observer's success branch then sends the
            // withdrawal.
            isWithdrawing = true
            MMKV.defaultMMKV().decodeString("remember_username")?.let { phone ->
                vm.appDataInfo(phone)
            }
        }
    }

    /**
     * Accepts a positive number with no leading zero and an optional fraction: "12.5" and "7"
     * pass, while "0.5", "012" and "5." fail.
     */
    fun isNumber(str: String): Boolean {
        return "^[1-9]\\d*(\\.[0-9]+)?$".toRegex().matches(str)
    }

}
