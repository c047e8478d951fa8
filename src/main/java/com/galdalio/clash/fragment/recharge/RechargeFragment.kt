/*
 * Runs the recharge screen: it loads a list of packages (Grade) and a point-card balance through
 * RechargeViewModel, using credentials read from MMKV, and reacts to each request's state in
 * httpLoading, httpSuccess and httpFailure by switching on HttpReqType. Tapping a list row sets
 * selectedGrade and selectedGradeID and the price label. The pay button then either spends the
 * point-card balance or creates an order whose PAY response opens a dialog of payment channels.
 * Each channel calls viewModel.orderPayment, or, for the Stripe entry, fetches a client secret and
 * confirms an Alipay payment through Stripe in startCheckout. Confirmed payments usually end in
 * checkLogin, which writes the new expiry to MMKV and refreshes the host activity; two separate
 * loading dialogs serve the request flow and the Stripe flow.
 */
package com.galdalio.clash.fragment.recharge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alipay.sdk.app.PayTask
import com.orhanobut.logger.Logger
import com.stripe.android.AlipayAuthenticator
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.confirmAlipayPayment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.act.UIMainActivity
import com.galdalio.clash.act.SplashHelper
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.fragment.BaseFragment
import com.galdalio.clash.fragment.NewAccFragment
import com.galdalio.clash.fragment.recharge.adapter.RechargeListAdapter
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.BiLaiPayStatusRsp
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.NormalMessageRsp
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.QRPayRsp
import com.galdalio.clash.net.http.entity.QRPayStatusRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.PayUtils
import com.galdalio.clash.util.ThreadUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.DialogDoMainChoose
import com.galdalio.clash.view.dialog.DialogPayTypeChoose
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.webview.BZYWebViewNormal

import java.text.DecimalFormat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The http* callbacks and init are overrides of BaseFragment; all of the screen's mutable state
 * lives in the fields below and is shared between those callbacks and the click listeners set in
 * initViews, orderPayment and goWebPay.
 */
class RechargeFragment : BaseFragment() {
    /**
     * initViews binds this field and payTv to the same R.id.tv_pay, so both names refer to one
     * TextView: the switch and list handlers write the price through tv_pay, while refresh and the
     * click handler use payTv.
     */
    private lateinit var tv_pay: TextView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var payTv: TextView
    private lateinit var rechargeListRv: RecyclerView
    var dialogDoMainChoose: DialogDoMainChoose? = null
    private lateinit var pointLoadingPb: ProgressBar
    private lateinit var pointTv: TextView
    private lateinit var pointCardSurplusSwitch: Switch
    /**
     * Null until a list row is tapped, and cleared again by pull-to-refresh; the switch listener
     * and the pay button both refuse to proceed while it is null.
     */
    private var selectedGrade: Grade? = null
    /**
     * Zero means no id has been captured yet, and the Stripe button refuses to start on zero;
     * refresh does not reset it, so it keeps the last tapped grade's id.
     */
    private var selectedGradeID: Int = 0
    /**
     * Holds whichever confirmation dialog was built last, the QR dialog or the web-pay dialog, so
     * that a successful status query can dismiss it.
     */
    private var qrPayDialog: MaterialDialog? = null
    /**
     * Created lazily by showLoadingDialog and reused for every request-state message;
     * hideLoadingDialog and httpFailure only cancel it and never drop the instance.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    /**
     * A second loading dialog, separate from rxDialogShapeLoading and used by the Stripe flow; it
     * is closed only through hideLoading, never by hideLoadingDialog.
     */
    var baseLoading: RxDialogShapeLoading? = null
    /**
     * Point-card balance kept as the server's text; it stays "0" until GET_POINTCARD_SURPLUS
     * succeeds and is set back to "0" when that request returns a non-1000 code, and it is parsed
     * with toFloat and toInt where it is used.
     */
    private var pointCard = "0"
    /**
     * Only read by the QR dialog: "1" selects the qr_pay_note_zfb note and any other value selects
     * qr_pay_note_wx.
     */
    private var mPayType = "1"
    /**
     * Passed unchanged to the web payment activity as the "wx_pay_outTradeNo" extra in goWebPay.
     */
    private var wx_pay_outTradeNo = ""
    /**
     * Overwritten from RechargeInfoRsp.customizedProduct whenever a non-empty package list
     * arrives.
     */
    private var customizedProduct = "八爪鱼"
    /**
     * Order number used by the status queries: set from the PAY response and from the QRPAY
     * response, then passed to codePayStatus or webPayStatus.
     */
    private var outTradeNo = ""
    private var dialogPayTypeChoose:DialogPayTypeChoose? = null
    /**
     * Built on first access, which happens in startCheckout, from the publishable key stored in
     * PaymentConfiguration; requireActivity means the fragment has to be attached when that first
     * access happens.
     */
    private val stripe: Stripe by lazy {
        Stripe(
            requireActivity(),
            PaymentConfiguration.getInstance(requireActivity()).publishableKey
        )
    }
    /**
     * Filled from the StripeType response just before startCheckout is called; startCheckout uses
     * it as the PaymentIntent secret to confirm.
     */
    private var paymentIntentClientSecret: String = ""

    /**
     * Set to the selected grade's amount as text before an order is created.
     */
    private  var actualPaymentAmount:String?= null

    /**
     * Assigned in onActivityCreated; the refresh listener, click handlers and the retry taps all
     * call into it, so they depend on that assignment having already run.
     */
    lateinit var viewModel: RechargeViewModel

    companion object {
        /**
         * Request code for the web payment activity started in goWebPay and matched in
         * onActivityResult.
         */
        const val REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY = 1000
    }

    override fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout
    ) {
        // All four title-bar parts are made visible; "more" opens the expenses record and back
        // closes the whole host activity, not only this fragment.
        titleBarRl.visibility = View.VISIBLE
        backIv.visibility = View.VISIBLE
        moreTv.visibility = View.VISIBLE
        titleTv.visibility = View.VISIBLE

        moreTv.setOnClickListener {
            startActivity(Intent(activity, ExpensesRecordActivity::class.java))
        }
        backIv.setOnClickListener { activity?.finish() }
        titleTv.text = resources.getString(R.string.recharge)
        moreTv.text = resources.getString(R.string.expenses_record)

        //获取我们的view
        val view = View.inflate(CommonUtils.getApp(), R.layout.fragment_recharge_new, null)
        // Views are bound and their listeners attached before the layout is added to the
        // container.
        initViews(view)
        container.addView(view)
    }

    /**
     * Binds the views and attaches the refresh, switch and pay listeners; all of them reach
     * viewModel lazily at event time, so nothing here needs the view model to exist yet.
     */
    private fun initViews(view: View) {
        tv_pay = view.findViewById(R.id.tv_pay)
        swipeLayout = view.findViewById(R.id.swipeLayout)
        payTv = view.findViewById(R.id.tv_pay)
        payTv.text = resources.getString(R.string.PayNow)
        swipeLayout.setColorSchemeColors(Color.rgb(0x2F, 0xDF, 0xBD))
        // A refresh drops the current selection and resets the price label before reloading the
        // packages; the point-card switch and selectedGradeID are left as they are.
        swipeLayout.setOnRefreshListener {
            selectedGrade =null
            payTv.text = resources.getString(R.string.PayNow)

            val phUserName =
                MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            // This read has no default value, unlike the two above it, so it relies on "user_id"
            // having already been stored.
            val phUserId = MMKV.defaultMMKV().decodeString("user_id")!!
            viewModel.getPhRechargeInfo(phUserName, phToken, phUserId)
        }
        rechargeListRv = view.findViewById(R.id.rv_recharge_list)
        pointLoadingPb = view.findViewById(R.id.pb_point_loading)
        pointTv = view.findViewById(R.id.tv_point)
        pointCardSurplusSwitch = view.findViewById(R.id.switch_balance)

        //简单的通过Switch 开关判断我们是否使用点卡直接设置
        pointCardSurplusSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (selectedGrade != null) {
                var pointCardValue = pointCard.toFloat()
                var packageAmount = selectedGrade!!.amount?.toFloat()
                var totalAmount: Float
                // Formats the amount with two decimals behind a currency sign, for example 12.5
                // becomes "¥12.50".
                val df = DecimalFormat("¥#0.00")
                // When the package has no amount, toggling changes nothing on screen.
                packageAmount?.let {
                    if (isChecked) {
                        if (packageAmount>pointCardValue){
                            // Unchecking from inside the listener fires the listener again with
                            // isChecked false, and that second pass is what puts the full price
                            // back on the label.
                            pointCardSurplusSwitch.isChecked =false
                            RxToast.warning(resources.getString(R.string.InsufficientPoints))
                        }else{
                            totalAmount = 0.00f
                            tv_pay.setText(resources.getString(R.string.PayNow) + "(¥0.00)")
                        }
                    } else {
                        totalAmount = packageAmount
                        tv_pay.setText(resources.getString(R.string.PayNow) + "(" + df.format(totalAmount) + ")")
                    }
                }
            } else {
                RxToast.warning(resources.getString(R.string.PleaseChoosePackage))
                // With no package selected, the toggle is pushed back off as soon as the user
                // switches it on.
                pointCardSurplusSwitch.isChecked = false
            }
        }

        // The pay button has two paths: pay entirely from the point card when the switch is on, or
        // otherwise create an order whose PAY response opens the channel dialog.
        payTv.setOnClickListener {
            if (selectedGrade == null) {
                RxToast.info(resources.getString(R.string.selectRechargeAmount))
                return@setOnClickListener
            }

            // The switch can only stay on when the balance covers the package, which the listener
            // above enforces, so this path sends the whole grade with no other payment.
            if (pointCardSurplusSwitch.isChecked) {
                //如果进行点卡支付
                var pointCardValue = pointCard.toFloat()
                var packageAmount = selectedGrade!!.amount?.toFloat()
                // If the amount is null the let block is skipped and execution falls through to
                // the normal order creation below.
                packageAmount?.let {
                    //直接点卡余额支付
                    Logger.d("纯点卡支付")
                    // Sends the whole grade plus the balance text; the result arrives as
                    // PURE_POINT_CARD_PAYMENT.
                    viewModel.purePointCardPayment(selectedGrade!!, pointCard)
                    return@setOnClickListener
                }
            } else {
                actualPaymentAmount = selectedGrade!!.amount.toString()
            }


            actualPaymentAmount = selectedGrade!!.amount.toString()
            activity?.let {
                // Creates the order with "1" as the first argument; the response arrives in
                // httpSuccess as PAY. The call is skipped while the fragment is detached.
                viewModel.pay("1", selectedGrade!!, pointCard)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment. The first package load and balance load are
        // both started here, before observe(this, viewModel) is called.
        viewModel = ViewModelProvider(this).get(RechargeViewModel::class.java)
        val phUserName = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val phUserId = MMKV.defaultMMKV().decodeString("user_id")!!
        viewModel.getPhRechargeInfo(phUserName, phToken, phUserId)
        viewModel.getPointCardSurplus(phUserName, phToken)
        observe(this, viewModel)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Sets up the UI for each request before it runs: the balance request swaps the text for a
     * spinner and locks the switch, the package request shows the refresh spinner, and payment
     * requests show the blocking loading dialog; any other type changes nothing.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_POINTCARD_SURPLUS -> {
                Logger.d("开始获取点卡余额")
                // The switch is locked while the balance is loading, so it cannot be checked
                // against a value that is about to change.
                pointCardSurplusSwitch.isEnabled = false
                pointLoadingPb.visibility = View.VISIBLE
                pointTv.visibility = View.GONE
            }

            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                swipeLayout.isRefreshing = true
            }

            HttpReqType.PAY -> {
                Logger.d("支付获取订单号")
                showLoadingDialog(resources.getString(R.string.GeneratingOrder))
            }

            HttpReqType.APP_ALI_PAY -> {
                Logger.d("RechargeFragment：支付宝支付")
                showLoadingDialog(resources.getString(R.string.RequestingPayment))
            }

            HttpReqType.PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付")
                showLoadingDialog(resources.getString(R.string.PaymentIn))
            }

            HttpReqType.QRPAY -> {
                showLoadingDialog(resources.getString(R.string.GeneratingOrder))
            }

            HttpReqType.QRPAYSTATU -> {
                showLoadingDialog(resources.getString(R.string.QueryingPaymentResult))
            }

            HttpReqType.WEBPAYQUERY -> {
                showLoadingDialog(resources.getString(R.string.QueryingPaymentResult))
            }
            else -> {}
        }
    }

    /**
     * 关闭加载框
     */

    private fun hideLoadingDialog() {
        rxDialogShapeLoading?.let {
            if (it.isShowing == true) {
                it.cancel()
            }
        }
    }


    /**
     *
     * show 加载框
     */
    private fun showLoadingDialog(str: String) {
        // Nothing is shown while the fragment is detached. On later calls only the text changes,
        // so one request in progress after another just relabels the same dialog.
        activity?.also {
            if (rxDialogShapeLoading == null) {
                rxDialogShapeLoading = RxDialogShapeLoading(it)
            }
            rxDialogShapeLoading?.apply {
                setLoadingText(str)
                // Non-cancelable, so the user cannot dismiss it by hand while a request is
                // running.
                setCancelable(false)
                if (!isShowing) {
                    show()
                }
            }
        }
    }

    /**
     * Handles successful replies by request type. Most payloads use the text "1000" as their
     * success code, QR and BiLai status payloads use the integer 1000, and CheckLoginRsp uses 0.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_POINTCARD_SURPLUS -> {
                Logger.d("获取点卡余额请求成功")
                pointLoadingPb.visibility = View.GONE
                pointTv.visibility = View.VISIBLE
                // The balance may have changed, so the switch is turned off. If a package is
                // selected, the switch listener then puts the full price back on the label.
                if (pointCardSurplusSwitch.isChecked) {
                    pointCardSurplusSwitch.isChecked =false
                }

                val normalRsp = httpStatus.rsp as NormalRsp
                if (normalRsp.code == "1000") {
                    pointCard = normalRsp.data.toString()
                    // The switch is enabled only for a positive whole balance: "12" enables it and
                    // "0" disables it.
                    pointCardSurplusSwitch.isEnabled = (pointCard.toInt() > 0)
                    pointTv.setTextColor(resources.getColor(R.color.white))
                    // An empty or null balance is shown as "0.00", so the label reads, for
                    // example, "RemainingPoints: 12".
                    pointTv.text = resources.getString(R.string.RemainingPoints) + ": " + if (normalRsp.data.isNullOrEmpty()) "0.00" else normalRsp.data
                } else {
                    pointTv.setText(resources.getString(R.string.retry))
                    pointCard = "0"
                    pointTv.setTextColor(resources.getColor(R.color.white_50))
                    // Turns the balance label into a retry button that reloads the balance. The
                    // listener stays attached after a later successful load.
                    pointTv.setOnClickListener {
                        val phUserName =
                            MMKV.defaultMMKV().decodeString("remember_username", "")!!
                        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                        viewModel.getPointCardSurplus(phUserName, phToken)
                    }
                }
            }

            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                // A successful reply closes any domain-choice dialog left open by an earlier
                // failure.
                dialogDoMainChoose?.dismiss()
                swipeLayout.isRefreshing = false
                val rechargeInfoRsp = httpStatus.rsp as RechargeInfoRsp
                if (rechargeInfoRsp.code != "1000") {
                    // The error text prefers the server's message, for example code "2001" with
                    // message "expired" becomes "2001:expired"; with no message it falls back to
                    // the generic text plus the code in brackets.
                    RxToast.error(
                        if (!rechargeInfoRsp.message.isNullOrBlank()) {
                            "${rechargeInfoRsp.code}:${rechargeInfoRsp.message}"
                        } else {
                            "${resources.getString(R.string.FailedRechargeList)}（${rechargeInfoRsp.code}）"
                        }
                    )
                    return
                }

                val rechargeInfo = rechargeInfoRsp.data


                rechargeInfo?.let {
                    Logger.d("AAAAAAAAAAA:::" + rechargeInfo.gradeList)

                    rechargeInfo.gradeList?.let { gradelist  ->
                        var listSize = gradelist.size
                        Logger.d("AAAAAAAAAAA:::" + gradelist + " size " + listSize)
                        // An empty list neither replaces customizedProduct nor rebuilds the
                        // adapter, so the previously shown packages stay on screen.
                        if (gradelist.size > 0) {
                            customizedProduct = rechargeInfo.customizedProduct!!
                            initAdapter(gradelist)
                        }
                    }
                }


            }

            HttpReqType.PAY -> {
                // The loading dialog is hidden before the response code is checked, so it closes
                // on both outcomes.
                hideLoadingDialog()
                Logger.d("生成订单请求成功")
                val payRsp = httpStatus.rsp as PayRsp
                if (payRsp.code != "1000") {
                    RxToast.error(
                        if (!payRsp.message.isNullOrBlank()) {
                            "${payRsp.code}:${payRsp.message}"
                        } else {
                            "${resources.getString(R.string.OrderGenerationFailed)}（${payRsp.code}）"
                        }
                    )

                    return
                }

                // The order number is kept for the later status queries; payUrl is only logged
                // here, and the channel dialog built by orderPayment takes over.
                outTradeNo = payRsp.data?.outTradeNo!!
                var paymentPrice = payRsp.data?.payUrl.toString()
                orderPayment(payRsp.data!!)
                Logger.e("支付url：${paymentPrice}")
            }

            HttpReqType.PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付请求成功")
                // The balance is reloaded before the payment result is even checked, so it
                // refreshes whether the payment was accepted or not.
                val phUserName =
                    MMKV.defaultMMKV().decodeString("remember_username", "")!!
                val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                viewModel.getPointCardSurplus(phUserName, phToken)

                hideLoadingDialog()
                val normalMessageRsp = httpStatus.rsp as NormalMessageRsp
                if (normalMessageRsp.code != "1000") {
                    RxToast.error(
                        if (!normalMessageRsp.message.isNullOrBlank()) {
                            "${normalMessageRsp.code}:${normalMessageRsp.message}"
                        } else {
                            "${resources.getString(R.string.PointCardFailed)}（${normalMessageRsp.code}）"
                        }
                    )
                } else {
                    // Only on success is the login state refreshed; the new expiry is then written
                    // in the CHECK_LOGIN branch.
                    RxToast.success(resources.getString(R.string.PointCardSuccessful))
                    Logger.d("点卡支付成功更新有效期")
                    //更新用户账户信息。主要是有效期
                    viewModel.checkLogin()
                }
            }

            HttpReqType.QRPAY -> {
                hideLoadingDialog()
                val response = (httpStatus.rsp as QRPayRsp)
                // Unlike the text code in PAY, this payload's code is compared as the integer
                // 1000.
                if (response.code == 1000) {
                    val qrUrl = response.data?.code_url
                    outTradeNo = response.data?.outTradeNo!!
                    activity?.let {
                        // The dialog cannot be cancelled, so it stays up until a status query
                        // succeeds and dismisses it through qrPayDialog.
                        qrPayDialog = MaterialDialog(it).apply {
                            cancelable(false)
                            cornerRadius(res = R.dimen.dp_10)
                            customView(
                                viewRes = R.layout.qrpay_dialog_layout,
                                scrollable = false,
                                noVerticalPadding = true,
                                horizontalPadding = false
                            )
                        }

                        if (mPayType == "1") {
                            qrPayDialog?.getCustomView()?.findViewById<TextView>(R.id.tv_qr_pay_note)
                                ?.setText(R.string.qr_pay_note_zfb)
                        } else {
                            qrPayDialog?.getCustomView()?.findViewById<TextView>(R.id.tv_qr_pay_note)
                                ?.setText(R.string.qr_pay_note_wx)
                        }

                        val ivQr = qrPayDialog?.getCustomView()?.findViewById<ImageView>(R.id.iv_qr)

                        // "Finished" queries the payment status by the stored order number; the
                        // reply arrives as QRPAYSTATU.
                        qrPayDialog?.getCustomView()?.findViewById<TextView>(R.id.tv_pay_finish)
                            ?.setOnClickListener {
                                showLoadingDialog(resources.getString(R.string.QueryingPaymentResult))
                                viewModel.codePayStatus(outTradeNo)
                            }
                        qrPayDialog?.show()
                    }
                } else {
                    RxToast.error(resources.getString(R.string.FailedPaymentQRCode))
                }
            }

            HttpReqType.QRPAYSTATU -> {
                hideLoadingDialog()
                val codeStatus = (httpStatus.rsp as QRPayStatusRsp)
                // On a failed query the QR dialog stays open, so the user can pay and press
                // "finished" again.
                if (codeStatus.code == 1000) {
                    RxToast.success(resources.getString(R.string.upUser))
                    qrPayDialog?.dismiss()
                    viewModel.checkLogin()
                } else {
                    RxToast.error(resources.getString(R.string.paymentFound))
                }
            }

            HttpReqType.WEBPAYQUERY -> {
                hideLoadingDialog()
                val normalRsp = httpStatus.rsp as NormalMessageRsp
                // Same pattern as QRPAYSTATU, but this payload carries a text code; success
                // dismisses the confirmation dialog opened by goWebPay.
                if (normalRsp.code == "1000") {
                    RxToast.success(resources.getString(R.string.upUser))
                    qrPayDialog?.dismiss()
                    viewModel.checkLogin()
                } else {
                    RxToast.error(resources.getString(R.string.paymentFound))
                }
            }

            // Opens the payment URL from the order in any app that handles ACTION_VIEW for that
            // URI; nothing happens if the order data is null.
            HttpReqType.unionPay -> {
                val payRsp = httpStatus.rsp as PayRsp
                if (payRsp.code != "1000") {
                    RxToast.error(
                        if (!payRsp.message.isNullOrBlank()) {
                            "${payRsp.code}:${payRsp.message}"
                        } else {
                            "${resources.getString(R.string.OrderGenerationFailed)}（${payRsp.code}）"
                        }
                    )
                    return
                }

                if (payRsp.data != null ){
                    val uri = Uri.parse(payRsp.data!!.payUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            }

            // Refreshes the stored expiry after a payment. Non-CheckLoginRsp payloads and non-zero
            // codes are ignored, apart from a log line.
            HttpReqType.CHECK_LOGIN -> {
                Logger.d("支付成功更新有效期")
                val data = (httpStatus.rsp as? CheckLoginRsp) ?: return
                if (data.code != 0) {
                    Logger.d("微信或者支付宝支付成功更新有效期失败：${data.code}${data.msg}")
                    return
                }
                Logger.d("支付成功更新有效期${activity}")
                val mmkv = MMKV.defaultMMKV()
                // Missing data is stored as expired = true and vpn_valid_period = 0L, so a reply
                // with no data marks the account as expired.
                mmkv.encode("expired", data.data?.expired ?: true)
                mmkv.encode("vpn_valid_period", data.data?.vpnExpireTime ?: 0L)
                // Only a UIMainActivity host is refreshed, along with every NewAccFragment in its
                // fragments list; any other host just keeps the values now in MMKV.
                val activity = activity as? UIMainActivity
                activity?.apply {
                    setExpireDate()
                    fragments.forEach { f ->
                        if (f is NewAccFragment) {
                            f.setExpireDate()
                        }
                    }
                }
            }
            HttpReqType.BILAIPAYSTATUS -> {
                hideLoadingDialog()
                val bilaiPayStatus = (httpStatus.rsp as BiLaiPayStatusRsp)
                // Integer code, as with QRPAYSTATU; success dismisses the current confirmation
                // dialog and refreshes the login state.
                if (bilaiPayStatus.code != 1000) {
                    RxToast.error(resources.getString(R.string.paymentFound))
                    return
                } else {
                    RxToast.success(resources.getString(R.string.upUser))
                    qrPayDialog?.dismiss()
                    viewModel.checkLogin()
                }
            }

            HttpReqType.BILAIPAY -> {
                // Only the loading dialog is closed here; nothing in this branch reads the
                // response.
                hideLoadingDialog()
            }

            HttpReqType.StripeType -> {
                // With data present, the client secret is stored and Stripe confirmation starts;
                // with no data, the Stripe loading dialog opened in orderPayment is closed and a
                // notice is shown.
                val upPayParamData = (httpStatus.rsp as PayUploadParamData)
                upPayParamData.data?.let {
                    paymentIntentClientSecret = upPayParamData.data!!.clientSecret.toString()
                    startCheckout()
                } ?: kotlin.run {
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }

            else -> {
            }
        }
    }

    /**
     * Builds one cancelable dialog and shows a section for each channel entry in data.payType:
     * payModel 10 and 11 show a labelled section whose icon depends on payType (1 or 2), and 7
     * shows the Stripe section. Entries with other values add nothing, and a later entry with the
     * same model and type replaces the earlier one's label and listener.
     */
    private fun orderPayment(data: Trade) {
        // Without a channel list no dialog is shown at all. While detached the dialog is null, so
        // every lookup below quietly does nothing.
        data.payType?.let {
            val dialog = activity?.let  {hostActivity->
                MaterialDialog(hostActivity).apply {
                    cancelable(true)
                    cornerRadius(res = R.dimen.dp_10)
                    customView(
                        viewRes = R.layout.backup_payment_dialog,
                        scrollable = false,
                        noVerticalPadding = true,
                        horizontalPadding = false
                    )
                }
            }

            it.forEach { type ->
                when (type.payModel) {
                    10 -> {
                        dialog?.findViewById<LinearLayout>(R.id.llAggregatePayment)?.visibility =View.VISIBLE
                        dialog?.findViewById<TextView>(R.id.JUhePay)?.apply {
                            visibility = View.VISIBLE
                            text = type.payChannel
                        }

                        when (type.payType) {
                            1 -> {
                                dialog?.findViewById<AppCompatImageView>(R.id.ivAlipay)?.apply {
                                    visibility = View.VISIBLE
                                    // Uses the entry's own model, type and parameter when all
                                    // three are present; otherwise it sends fixed values for this
                                    // section. The channel dialog is left open after the tap.
                                    setOnClickListener {
                                        val payModel = type.payModel
                                        val payType = type.payType
                                        val payParam = type.payParam
                                        if (payModel != null && payType != null &&  payParam!= null) {
                                            viewModel.orderPayment(data, payModel, payType, payParam)
                                        }else{
                                            viewModel.orderPayment(data,10,1,"ip@影猫充值")
                                        }
                                    }
                                }
                            }

                            2 ->{
                                dialog?.findViewById<AppCompatImageView>(R.id.ivWechatPay)?.apply {
                                    visibility = View.VISIBLE
                                    setOnClickListener {
                                        val payModel = type.payModel
                                        val payType = type.payType
                                        val payParam = type.payParam
                                        if (payModel != null && payType != null &&  payParam!= null) {
                                            viewModel.orderPayment(data, payModel, payType, payParam)
                                        }else{
                                            viewModel.orderPayment(data,10,2,"ip@影猫充值")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    11 -> {
                        dialog?.findViewById<LinearLayout>(R.id.llQuickPayment)?.visibility = View.VISIBLE
                        dialog?.findViewById<TextView>(R.id.KJPay)?.apply {
                            visibility = View.VISIBLE
                            text = type.payChannel
                        }

                        when (type.payType) {
                            1 -> {
                                dialog?.findViewById<AppCompatImageView>(R.id.ivQuickPayment)?.apply {
                                    visibility = View.VISIBLE
                                    setOnClickListener {
                                        val payModel = type.payModel
                                        val payType = type.payType
                                        val payParam = type.payParam
                                        if (payModel != null && payType != null &&  payParam!= null) {
                                            viewModel.orderPayment(data, payModel, payType, payParam)
                                        }else{
                                            viewModel.orderPayment(data,11,1,"ip@影猫充值")
                                        }
                                    }
                                }
                            }

                            2 ->{
                                dialog?.findViewById<AppCompatImageView>(R.id.ivQPWechatPay)?.apply {
                                    visibility = View.VISIBLE
                                    setOnClickListener {
                                        val payModel = type.payModel
                                        val payType = type.payType
                                        val payParam = type.payParam
                                        if (payModel != null && payType != null &&  payParam!= null) {
                                            viewModel.orderPayment(data, payModel, payType, payParam)
                                        }else{
                                            viewModel.orderPayment(data,11,1,"ip@影喵充值")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The Stripe section does not look at payType: every payModel 7 entry shows
                    // the same Stripe Alipay icon.
                    7 ->{
                        dialog?.findViewById<LinearLayout>(R.id.llStripe)?.visibility = View.VISIBLE
                        dialog?.findViewById<LinearLayout>(R.id.llStripePay)?.visibility = View.VISIBLE
                        dialog?.findViewById<TextView>(R.id.tvStripePay)?.apply {
                            visibility = View.VISIBLE
                            text = type.payChannel
                        }


                            dialog?.findViewById<AppCompatImageView>(R.id.ivStripeAlipay)?.apply {
                                visibility = View.VISIBLE
                                setOnClickListener {

                                    // The client secret is requested per grade id, so the tap is
                                    // refused until a row with an id has been tapped.
                                    if (selectedGradeID==0){
                                        RxToast.info(getString(R.string.NoPaymentReceipt))
                                        return@setOnClickListener
                                    }

                                    // The check is made before the dialog is dismissed, so a
                                    // missing Alipay app leaves the channel list open for another
                                    // choice.
                                    if (!PayUtils.isAlipayInstalled(requireActivity())){
                                        RxToast.error(resources.getString(R.string.AlipayNotInstalled))
                                        return@setOnClickListener
                                    }

                                    dialog?.dismiss()

                                    // Uses baseLoading, not rxDialogShapeLoading; it stays up
                                    // through the StripeType reply and is closed by hideLoading in
                                    // that branch, in startCheckout, or in httpFailure.
                                    this@RechargeFragment.showLoading(resources.getString(R.string.PaymentIn),requireActivity())

                                    Log.i("PayGradeID:","PayGradeID:"+selectedGradeID.toString())
                                    // The reply arrives in httpSuccess as StripeType, which starts
                                    // startCheckout.
                                    viewModel.getPayClientSecret(selectedGradeID)

                                }
                            }

                    }
                }
            }

            // The back icon only dismisses; nothing else in the dialog closes it except the Stripe
            // tap.
            dialog?.getCustomView()?.findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener {
                dialog?.dismiss()
            }

            dialog?.show()
        }
    }

    /**
     * Starts the web payment activity for a result and at once stacks a non-cancelable
     * confirmation dialog on the given activity. "Finished" queries webPayStatus (reply
     * WEBPAYQUERY) and "cancel" just closes the dialog; the activity's own result comes back
     * through onActivityResult.
     */
    fun goWebPay(it: Activity, realPayUrl: String) {
        val intent = Intent(context, BZYWebViewNormal::class.java)
        intent.putExtra("pay_type", "2")
        intent.putExtra("url", realPayUrl)
        intent.putExtra("wx_pay_outTradeNo", wx_pay_outTradeNo)
        startActivityForResult(intent, REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY)
        qrPayDialog = MaterialDialog(it).apply {
            cancelable(false)
            cornerRadius(res = R.dimen.dp_10)
            customView(
                viewRes = R.layout.payconfirm_dialog_layout,
                scrollable = false,
                noVerticalPadding = true,
                horizontalPadding = false
            )
        }
        qrPayDialog?.getCustomView()?.findViewById<TextView>(R.id.tv_pay_finish)
            ?.setOnClickListener {
                showLoadingDialog(resources.getString(R.string.QueryingPaymentResult))
                viewModel.webPayStatus(outTradeNo)
            }
        qrPayDialog?.getCustomView()?.findViewById<TextView>(R.id.tv_pay_cancle)
            ?.setOnClickListener {
                qrPayDialog?.dismiss()
            }
        qrPayDialog?.show()
    }

    private fun showDomainList() {
        try {
            // Any failure lands in the catch block and is only printed.
            val helper = SplashHelper(viewModel)
            // Called when the package list fails to load; the host lookup result is handed back on
            // the main thread through MainScope.
            helper.getHostWithFallback {
                MainScope().launch {
                    applyDomainResult(target = this@RechargeFragment, it)
                }
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Maps each failed request type to a toast, after always cancelling rxDialogShapeLoading
     * first; some branches also restore their own UI. Types with no branch of their own, such as
     * CHECK_LOGIN or unionPay, land in else, which closes baseLoading and toasts the generic text
     * followed by the type name.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        rxDialogShapeLoading?.apply {
            if (isShowing) {
                cancel()
            }
        }
        if (HttpReqType.CHECK_LOGIN == httpStatus.reqType) {
            Logger.d("微信或者支付宝支付成功更新有效期异常")
        }
        val errorMessage = when (httpStatus.reqType) {
            // Repeats the retry setup from the success path's error branch, except that pointCard
            // keeps its previous value instead of being set to "0".
            HttpReqType.GET_POINTCARD_SURPLUS -> {
                Logger.d("获取点卡余额异常${httpStatus.msg}")
                if (pointCardSurplusSwitch.isChecked) {
                    pointCardSurplusSwitch.isChecked = false
                }
                pointLoadingPb.visibility = View.GONE
                pointTv.visibility = View.VISIBLE
                pointTv.setText(resources.getString(R.string.retry))
                pointTv.setOnClickListener {
                    val phUserName =
                        MMKV.defaultMMKV().decodeString("remember_username", "")!!
                    val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
                    viewModel.getPointCardSurplus(phUserName, phToken)
                }

                resources.getString(R.string.AbnormalPointCard)
            }

            HttpReqType.GET_RECHARGE_INFO -> {
                // A failed package load starts the domain fallback before stopping the refresh
                // spinner.
                showDomainList()
                Logger.d("获取充值续费信息异常${httpStatus.msg}")
                swipeLayout.isRefreshing = false
                resources.getString(R.string.DataError)
            }

            HttpReqType.PAY -> {
                Logger.d("获取支付订单号异常${httpStatus.msg}")
                resources.getString(R.string.DataPayNumber)
            }

            HttpReqType.APP_ALI_PAY -> {
                Logger.d("支付宝支付异常${httpStatus.msg}")
                resources.getString(R.string.AlipayDataError)
            }

            HttpReqType.PURE_POINT_CARD_PAYMENT -> {
                Logger.d("纯点卡支付异常${httpStatus.msg}")
                resources.getString(R.string.PayCardException)
            }

            HttpReqType.QRPAY -> {
                resources.getString(R.string.AbnormalQRCode)
            }

            HttpReqType.WEBPAYQUERY -> {
                resources.getString(R.string.paymentResultsFailed)
            }

            HttpReqType.BILAIPAYSTATUS -> {
                resources.getString(R.string.paymentResultsFailed)
            }

            HttpReqType.BILAIPAY -> {
                resources.getString(R.string.paymentResultsFailed)
            }
            HttpReqType.APP_WX_PAY -> {
                Logger.d("微信支付异常${httpStatus.msg}")
                resources.getString(R.string.weChatPayError)
            }
            HttpReqType.StripeType ->{
                // The Stripe flow has its own dialog, which the first step of this method does not
                // close, so it is hidden here.
                hideLoading()
                resources.getString(R.string.NoPaymentReceipt)
            }
            else -> {
                hideLoading()
                Logger.d("${httpStatus.reqType}${resources.getString(R.string.RequestException)}${httpStatus.msg}")
                "${resources.getString(R.string.RequestException)}${httpStatus.reqType}"
            }
        }
        if (errorMessage != null) {
            RxToast.error(errorMessage)
        }
    }

    /**
     * Builds a new adapter on every non-empty package load, so the selection highlight starts
     * over. A row tap stores the grade, and when the row changes it redraws the highlight, records
     * the id and updates the price: an amount of 30 shows "(¥30.00)".
     */
    private fun initAdapter(recharge: List<Grade>) {
        val adapter = RechargeListAdapter(R.layout.recharge_list_item_layout)
        adapter.animationEnable = false
        rechargeListRv.layoutManager = LinearLayoutManager(CommonUtils.getApp())
        adapter.setList(recharge)
        rechargeListRv.adapter = adapter
        adapter.setOnItemClickListener { baseQuickAdapter, view, position ->

            run loop@{
                baseQuickAdapter.getItem(position).let { item ->
                    Logger.d("################" + item)
                    if (item is Grade) {
                        selectedGrade = item
                        // selectedGrade is assigned before this early return, so re-tapping the
                        // same row still sets it; this matters after a refresh has cleared it.
                        if (adapter.selectorPosition == position) {
                            return@loop
                        }
                        adapter.selectorPosition = position
                        adapter.notifyDataSetChanged()

                        // If the amount is null, the id and the price label keep their previous
                        // values even though the highlight has moved.
                        selectedGrade!!.amount?.toFloat()?.let {
                            Log.i("AAAAAAAAA11",selectedGrade!!.id!!.toString())
                            // A grade with no id leaves the previous selectedGradeID in place.
                            if (selectedGrade!!.id!=null){
                                Log.i("AAAAAAAAA222",selectedGrade!!.id.toString())
                                selectedGradeID = selectedGrade!!.id!!
                            }
                            val df = DecimalFormat("¥#0.00")
                            tv_pay.setText(resources.getString(R.string.PayNow) + "(" + df.format(it) + ")")
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the web payment request is handled. Result codes 1, 2 and 1001 all show the success
        // toast and refresh the login state, and any other code only reaches super.
        if (requestCode == REQUEST_CODE_PAY_WEB_VIEW_ACTIVITY) {
            val code = resultCode
            if (code == 1 || code == 2) {
                viewModel.checkLogin()
                RxToast.success(resources.getString(R.string.upUser), 1)
                Log.e("data", "微信或者支付宝支付成功更新有效期")
            } else if (code == 1001) {
                RxToast.success(resources.getString(R.string.upUser), 1)
                viewModel.checkLogin()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Shows the Stripe-flow dialog with a fixed default text when str is empty. The dialog is
     * created once with the first context passed in, and later calls only replace its message.
     */
    private fun showLoading(str: String,context: Context) {

        val message = if (TextUtils.isEmpty(str)) {
            "进行中..."
        } else {
            str
        }
        if (baseLoading == null) {
            baseLoading = RxDialogShapeLoading(context)
        }
        baseLoading?.setMessage(message)
        baseLoading?.let {
            if (!it.isShowing) {
                it.show()
            }
        }

    }

    /**
     * Cancels baseLoading only if it is showing, and keeps the instance for reuse.
     */
    fun hideLoading() {
        baseLoading?.let {
            if (it.isShowing) {
                it.cancel()
            }
        }
    }

    /**
     * Confirms the stored PaymentIntent as an Alipay payment inside a coroutine. Stripe hands the
     * Alipay order data to the authenticator, which runs PayTask.payV2 with the SDK's own loading
     * screen, and the resulting status selects the toast.
     */
    private fun startCheckout() {
        GlobalScope.launch {
            try {
                // Requires paymentIntentClientSecret to have been set by the StripeType branch;
                // this method is only started from there.
                val params = ConfirmPaymentIntentParams.createAlipay(paymentIntentClientSecret)

                val result = stripe.confirmAlipayPayment(params, AlipayAuthenticator { data ->
                    PayTask(requireActivity()).payV2(data, true)
                })
                hideLoading()
                // Only Succeeded and RequiresAction show a toast; any other status is just logged,
                // with the loading dialog already hidden.
                when (val status = result.intent.status) {
                    StripeIntent.Status.Succeeded -> {
                        // 支付成功
                        Log.i("startCheckout", "支付成功")
                        // Toasts go through ThreadUtils.runOnUiThread because the coroutine does
                        // not run on the main dispatcher.
                        ThreadUtils.runOnUiThread {
                            RxToast.info(getString(R.string.PaymentCompleted))
                        }
                    }
                    StripeIntent.Status.RequiresAction -> {
                        Log.i("startCheckout", "RequiresAction")
                        ThreadUtils.runOnUiThread {
                            RxToast.info(getString(R.string.PaymentCancellation))
                        }
                    }
                    else -> {
                        // 不成功情况处理
                        Log.i("startCheckout", "status::$status")
                    }
                }
            } catch (error: Throwable) {
                // 支付接口请求失败等异常情况处理
                Log.i("startCheckout", "支付失败" + error.message)
                // Any error thrown during confirmation, including a failure inside the Alipay
                // step, closes the loading dialog and shows the no-receipt notice.
                hideLoading()
                ThreadUtils.runOnUiThread {
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }
        }
    }

}
