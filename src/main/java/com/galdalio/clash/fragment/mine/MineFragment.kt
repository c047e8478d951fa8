/*
 * Shows the account page: it reads the stored username, proxy-mode flag and VPN validity values
 * from MMKV into views, and routes taps to other screens. onCreateView inflates the layout and
 * hands it to initViews. initViews binds the views and sends clicks to this fragment's onClick. It
 * also wires the proxy-mode switch, creates MineViewModel and observes statusData, then requests
 * app data for the remembered username. onClick picks an action by view id; two of those screens
 * are started for a result (98 and 90). onActivityResult handles only 98 with result 100, which
 * clears the session and returns to login. updateAccountStatus is public and checks that its views
 * are bound before writing to them.
 */
package com.galdalio.clash.fragment.mine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.BandPhoneActivity
import com.galdalio.clash.act.ChangePwdActivity
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.act.LoginActivity
import com.galdalio.clash.act.MyPointCardActivity
import com.galdalio.clash.act.ShareActivity
import com.galdalio.clash.act.ZFBTXActivity
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppDataInfoRsp
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogBandChoose

import java.text.SimpleDateFormat
import java.util.Locale

@SuppressLint("SetTextI18n")
class MineFragment : Fragment(), View.OnClickListener {

    companion object {
        /**
         * Builds a plain instance with no arguments bundle; everything the fragment shows comes
         * from MMKV or the view model.
         */
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }

    /**
     * Obtained through ViewModelProvider(this), so it is scoped to this fragment rather than to
     * the host activity.
     */
    private lateinit var viewModel: MineViewModel

    private lateinit var usernameTv: TextView
    private lateinit var versionNameTv: TextView
    private lateinit var exitTv: TextView

    private lateinit var expensesRecordTv: TextView
    private lateinit var changePasswordTv: TextView
    private lateinit var commonProblemTv: TextView
    private lateinit var currentVersionRl: RelativeLayout
    private lateinit var pointCardTv: TextView
    private lateinit var bandPhoneRl: View
    private lateinit var bandGiftTv: TextView
    private lateinit var withdrawAmountTv: TextView
    private lateinit var tvProxyModel: TextView
    private lateinit var scProxyModel: SwitchCompat
    /**
     * Set only from a response with code 1000 whose rewardTotalAmount is non-null; it otherwise
     * keeps its previous value, starting from the empty string.
     */
    private var canRewardAmount = ""
    /**
     * Both status views are lateinit, and updateAccountStatus checks isInitialized on them, so it
     * may be called before onCreateView without throwing.
     */
    private lateinit var expireDateTv: TextView
    private lateinit var supportAccelerationStatusTv: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_mine, container, false)
        initViews(view)
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun initViews(view: View?) {
        view?.apply {
            usernameTv = findViewById(R.id.tv_username)
            versionNameTv = findViewById(R.id.tv_version_name)
            versionNameTv.text = "1.0.3.6.release"
            // decodeString gives null when the key is absent, which leaves the label empty.
            usernameTv.text = MMKV.defaultMMKV().decodeString("remember_username")
            exitTv = findViewById(R.id.tv_exit)
            exitTv.setOnClickListener(this@MineFragment)

            expensesRecordTv = findViewById(R.id.tv_expenses_record)
            expensesRecordTv.setOnClickListener(this@MineFragment)

            changePasswordTv = findViewById(R.id.tv_change_password)
            changePasswordTv.setOnClickListener(this@MineFragment)

            commonProblemTv = findViewById(R.id.tv_common_problem)
            commonProblemTv.setOnClickListener(this@MineFragment)

            pointCardTv = findViewById(R.id.tv_point_card)
            pointCardTv.setOnClickListener(this@MineFragment)

            currentVersionRl = findViewById(R.id.rl_current_version)
            currentVersionRl.setOnClickListener(this@MineFragment)

            findViewById<View>(R.id.rl_kefu).setOnClickListener(this@MineFragment)
            findViewById<View>(R.id.rl_add_freiend).setOnClickListener(this@MineFragment)
            // No click listener is attached here; the row only becomes clickable in the isPerfect
            // branch below.
            bandPhoneRl = findViewById<View>(R.id.rl_band_phone)
            findViewById<View>(R.id.rl_tixian).setOnClickListener(this@MineFragment)
            bandGiftTv = findViewById<TextView>(R.id.tv_band_gift)
            withdrawAmountTv = findViewById<TextView>(R.id.tv_tixian_amount)

            tvProxyModel = findViewById<TextView>(R.id.tv_proxy_model)
            scProxyModel = findViewById<SwitchCompat>(R.id.sc_proxy_model)
            // The checked state is restored before the listener is attached, so loading does not
            // write the flag back or show the toast.
            scProxyModel.isChecked = MMKV.defaultMMKV().decodeBool("global_model")
            scProxyModel.setOnCheckedChangeListener { _, isChecked ->
                MMKV.defaultMMKV().encode("global_model", isChecked)
                if (isChecked) {
                    tvProxyModel.text = "全局模式"
                } else {
                    tvProxyModel.text = "智能模式"
                }
                RxToast.success("已切换，重连接生效")
            }

            // The label is restored from storage here; the switch's checked state was set before
            // its listener, so the listener does not run on load.
            if (MMKV.defaultMMKV().decodeBool("global_model")) {
                tvProxyModel.text = "全局模式"
            }

            // The bind row is made visible and clickable only when isPerfect is stored as true;
            // otherwise its layout defaults stand.
            if (MMKV.defaultMMKV().decodeBool("isPerfect")) {
                bandPhoneRl.setOnClickListener(this@MineFragment)
                bandPhoneRl.visibility = View.VISIBLE
            }

            // vpn到期时间
            expireDateTv = findViewById(R.id.tv_expire_date)
            // 解析服务器时间戳
            val vpnValidPeriodTimestamp = MMKV.defaultMMKV().decodeLong("vpn_valid_period")
            // decodeLong returns 0 for a missing key, so an absent or non-positive value shows
            // "--". A positive value is formatted as epoch milliseconds in the device's default
            // time zone, because Locale.CHINA affects only symbols, not the zone.
            if (vpnValidPeriodTimestamp > 0) {
                val sdf1 = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
                expireDateTv.text = sdf1.format(vpnValidPeriodTimestamp)
            } else {
                expireDateTv.text = "--"
            }

            supportAccelerationStatusTv = findViewById(R.id.tv_support_acceleration_status)
            // Runs after both status views are bound, so both of its isInitialized checks pass and
            // the expiry text is written again from the same stored value.
            updateAccountStatus(MMKV.defaultMMKV().decodeBool("expired"), MMKV.defaultMMKV().decodeLong("vpn_valid_period"))
        }

        viewModel = ViewModelProvider(this).get(MineViewModel::class.java)

        viewModel.apply {
            // The observer is tied to viewLifecycleOwner, so it stops receiving updates once this
            // view is destroyed.
            statusData.observe(viewLifecycleOwner, Observer {
                when (it) {
                    is HttpStatus.Success -> {
                        // The success payload is cast to AppDataInfoRsp; any other payload type
                        // would throw here.
                        val rsp = it.rsp as AppDataInfoRsp
                        // Only code 1000 updates the views; other codes and all non-success
                        // statuses are ignored.
                        if (rsp.code == 1000) {
                            bandGiftTv.setText("完善成功，赠送 ${rsp.data?.dataGiftdays} 天")
                            if (rsp.data?.rewardTotalAmount != null) {
                                canRewardAmount = rsp.data?.rewardTotalAmount!!
                            }
                        }
                    }
                    else -> {}
                }
            })
        }

        // The request is skipped when no username is stored, so statusData is then never fed from
        // here.
        if (MMKV.defaultMMKV().decodeString("remember_username") != null) {
            viewModel.appDataInfo(MMKV.defaultMMKV().decodeString("remember_username")!!)
        }
    }

    override fun onClick(v: View?) {
        // A null view or an id with no branch does nothing.
        when (v?.id) {
            R.id.tv_expenses_record -> {
                startActivity(
                    Intent(
                        CommonUtils.getApp(), ExpensesRecordActivity::class.java
                    )
                )
            }

            R.id.tv_point_card -> {
                startActivity(
                    Intent(
                        CommonUtils.getApp(), MyPointCardActivity::class.java
                    )
                )
            }

            R.id.tv_change_password -> {
                startActivity(
                    Intent(
                        CommonUtils.getApp(), ChangePwdActivity::class.java
                    )
                )
            }

            // An implicit VIEW intent lets the system choose the app that opens the link.
            R.id.rl_kefu -> {
                val intent = Intent().apply {
                    action = "android.intent.action.VIEW"
                    data = Uri.parse("https://t.me/sample_channel")
                }
                startActivity(intent)
            }

            R.id.rl_current_version -> {
                RxToast.success("已经是最新版本")
            }

            // Logout removes the token and the current node before opening login. Finishing the
            // host activity means Back does not return to this page.
            R.id.tv_exit -> {
                MMKV.defaultMMKV().removeValueForKey("token")
                MMKV.defaultMMKV().removeValueForKey("current_node")
                startActivity(
                    Intent(
                        CommonUtils.getApp(), LoginActivity::class.java
                    )
                )
                activity?.finish()
            }

            R.id.rl_add_freiend -> {
                startActivity(
                    Intent(
                        CommonUtils.getApp(), ShareActivity::class.java
                    )
                )
            }

            R.id.rl_band_phone -> {
                // The host activity is cast to Activity for the dialog; the dialog reports whether
                // the phone option was chosen.
                DialogBandChoose(activity as Activity).apply {
                    setOnBandClickListener(object : DialogBandChoose.OnBandClickListener {
                        override fun onBandClick(isPhone: Boolean) {
                            // The fragment's own startActivityForResult is used, so the result
                            // comes back to this fragment's onActivityResult with request code 98.
                            startActivityForResult(
                                Intent(
                                    CommonUtils.getApp(), BandPhoneActivity::class.java
                                ).apply {
                                    putExtra("isPhone", isPhone)
                                }, 98
                            )
                        }
                    })
                }.show()
            }

            R.id.rl_tixian -> {
                // Request code 90 has no branch in onActivityResult, so this screen's result is
                // not acted on.
                startActivityForResult(
                    Intent(
                        CommonUtils.getApp(), ZFBTXActivity::class.java
                    ), 90
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            98 -> {
                // Result 100 from the bind screen ends the session the same way the exit row does.
                if (resultCode == 100) {
                    MMKV.defaultMMKV().removeValueForKey("token")
                    MMKV.defaultMMKV().removeValueForKey("current_node")
                    startActivity(
                        Intent(
                            CommonUtils.getApp(), LoginActivity::class.java
                        )
                    )
                    activity?.finish()
                }
            }
        }
    }

    // 刷新账号状态
    fun updateAccountStatus(expired: Boolean, vpnValidPeriodTimestamp: Long) {
        // 刷新 是否支持加速
        if (::supportAccelerationStatusTv.isInitialized) {
            // An expired account gets the not-supported label; any other value gets the supported
            // one.
            if (expired) {
                supportAccelerationStatusTv.text = "不支持加速"
            } else {
                supportAccelerationStatusTv.text = "支持加速"
            }
        }
        // 解析服务器时间戳
        if (::expireDateTv.isInitialized) {
            // Same formatting and "--" fallback as in initViews, so callers can refresh the expiry
            // with newer values.
            if (vpnValidPeriodTimestamp > 0) {
                val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
                expireDateTv.text = formatter.format(vpnValidPeriodTimestamp)
            } else {
                expireDateTv.text = "--"
            }
        }
    }
}
