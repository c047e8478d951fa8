/*
 * Runs the membership recharge screen. It shows the cached expiry and account ID, loads the
 * purchasable grades into a two-column grid, and turns a tapped grade plus the pay button into an
 * order request through RechargeViewModel. The trade in a successful PAY response decides which
 * payment options the picker dialog reveals. A chosen option either starts viewModel.orderPayment
 * or, for the Stripe option, fetches a client secret and confirms an Alipay payment through
 * Stripe. Every request reports back through httpLoading, httpSuccess and httpFailure, each
 * switching on HttpReqType. The fields selectedGrade, selectedGradeID and
 * paymentIntentClientSecret carry state between those callbacks.
 */
package com.galdalio.clash.act

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.alipay.sdk.app.PayTask
import com.pelvarel.vpn.common.log.Log
import com.orhanobut.logger.Logger
import com.stripe.android.AlipayAuthenticator
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.confirmAlipayPayment
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.entity.PayUploadParamData
import com.galdalio.clash.fragment.recharge.RechargeViewModel
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.ExpensesRecord
import com.galdalio.clash.net.http.entity.ExpensesRecordRsp
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.PayRsp
import com.galdalio.clash.net.http.entity.RechargeInfoRsp
import com.galdalio.clash.net.http.entity.Trade
import com.galdalio.clash.util.CommonUtils
import com.galdalio.clash.util.PayUtils
import com.galdalio.clash.util.ThreadUtils
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.adapter.VIPRechargeAdapter
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import com.galdalio.clash.view.dialog.SingSuccessViewDialog
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Owns the views and payment state of one recharge session. viewModel is only assigned in
 * initData, so every listener and callback that calls it assumes onCreate has finished.
 */
class MemberRechargeActivity : BaseActivity() {

    private lateinit var aiBack: AppCompatImageView
    private lateinit var userIdentityNumber: TextView
    private lateinit var expirationTime: TextView
    private lateinit var swipeLayout: SwipeRefreshLayout
    private lateinit var rvRechargeList: RecyclerView
    private lateinit var tvPay: TextView
    private lateinit var tvRechargeRecord: TextView

    /**
     * Created on the first showLoadingDialog call and reused afterwards. It stays null until a PAY
     * request has started loading.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    /**
     * Holds the trade number from the latest successful PAY response and is overwritten by each
     * new order.
     */
    private var outTradeNo = ""
    private lateinit var viewModel: RechargeViewModel
    /**
     * Set by a grid tap and cleared by pull-to-refresh, so after a refresh the pay button asks for
     * a new choice.
     */
    private var selectedGrade: Grade? = null
    /**
     * Keeps the last non-null grade id. Zero means none was recorded, which makes the Stripe
     * option refuse to start. Pull-to-refresh clears selectedGrade but leaves this value as it is.
     */
    private var selectedGradeID: Int = 0
    /**
     * Filled from a successful StripeType response just before startCheckout reads it. It stays
     * empty until then.
     */
    private var paymentIntentClientSecret = ""
    /**
     * Page counter starting at 1 that is handed to getExpensesRecord. Here only isFirstPage is
     * read, to decide whether the refresh spinner should stop.
     */
    class PageInfo {
        var page = 1

        fun isFirstPage(): Boolean {
            return page == 1
        }

        fun nextPage() {
            page++
        }

        fun reset() {
            page = 1
        }
    }
    /**
     * A single instance lives for the whole activity, so reset or nextPage calls made on it
     * elsewhere carry over between requests.
     */
    private val mPageInfo = PageInfo()


    /**
     * Built lazily, so PaymentConfiguration is only read when the first Stripe checkout runs. The
     * publishable key must have been set up before that point.
     */
    private val stripe: Stripe by lazy {
        Stripe(this, PaymentConfiguration.getInstance(this).publishableKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.member_recharge_layout)
        // initView must run first because initData writes into the text views it looks up.
        initView()
        initData()
    }

    /**
     * Shows the cached expiry and ID at once, then binds the view model and requests the grade
     * list with the stored account, token and user id. user_id is read without a default, unlike
     * the other two keys.
     */
    private fun initData() {
        setExpireDate(MMKV.defaultMMKV().decodeLong("vpn_valid_period"))
        userIdentityNumber.text = "ID: ${MMKV.defaultMMKV().decodeString("remember_username")}"
        viewModel = ViewModelProvider(this)
            .get(RechargeViewModel::class.java)
        // Links this activity to the view model's request states before the first request is sent.
        observe(this, viewModel)
        val userAccount = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val userId = MMKV.defaultMMKV().decodeString("user_id")!!
        // The result arrives as GET_RECHARGE_INFO in httpLoading, httpSuccess or httpFailure.
        viewModel.getPhRechargeInfo(userAccount, phToken, userId)
    }

    /**
     * Looks up the views and wires every listener. The refresh and pay listeners call viewModel,
     * which only exists once initData has run.
     */
    private fun initView() {
        aiBack = findViewById(R.id.aiBack)
        userIdentityNumber = findViewById(R.id.userAccount)
        expirationTime = findViewById(R.id.exitTime)
        swipeLayout = findViewById(R.id.swipeLayout)
        rvRechargeList = findViewById(R.id.rvRechargeList)
        tvPay = findViewById(R.id.tvPay)
        tvRechargeRecord = findViewById(R.id.tvRechargeRecord)
        swipeLayout.setColorSchemeColors(
            Color.rgb(47, 223, 189)
        )
        // Pull-to-refresh drops the current choice and repeats the request from initData with
        // freshly read credentials.
        swipeLayout.setOnRefreshListener {
            selectedGrade = null
            val userAccount = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
            val userId = MMKV.defaultMMKV().decodeString("user_id")!!
            viewModel.getPhRechargeInfo(userAccount, phToken, userId)
        }
        aiBack.setOnClickListener {
            val intent = Intent()
            // Returns result code 1000 to whichever screen started this one.
            setResult(1000, intent)
            finish()
        }
        // Tapping the ID label copies the stored username, without the "ID: " prefix, to the
        // clipboard.
        userIdentityNumber.setOnClickListener {
            val data = MMKV.defaultMMKV().decodeString("remember_username")
            val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setPrimaryClip(ClipData.newPlainText("text", data))
            RxToast.info(resources.getString(R.string.CopyToClipboard))
        }
        tvRechargeRecord.setOnClickListener {
            val intent = Intent(this, ExpensesRecordActivity::class.java)
            startActivity(intent)
        }
        // Paying needs a tapped grade. The view model gets the selected grade together with the
        // fixed arguments "1" and "pointCard", and the outcome comes back as HttpReqType.PAY.
        tvPay.setOnClickListener {
            if (selectedGrade == null) {
                RxToast.info(resources.getString(R.string.selectRechargeAmount))
                return@setOnClickListener
            }
            viewModel.pay("1", selectedGrade!!, "pointCard")
        }

    }


    /**
     * The back key returns the same result code 1000 as the back icon does.
     */
    override fun onBackPressed() {
        val intent = Intent()
        setResult(1000, intent)
        finish()
        super.onBackPressed()
    }

    /*通过时间戳转化时间*/
    fun setExpireDate(validPeriod:Long) {
        // The expired check reads the validPeriod argument, so after CHECK_LOGIN the new time is
        // printed.
        val time = if (checkExpire(validPeriod)){
            // An expiry of 0 or less, or any time already past, shows the expired text instead of
            // a date. For example, validPeriod = 0 goes straight to AccountExpired.
            resources.getString(R.string.AccountExpired)
        } else {
            // A stored languageInfo takes priority over the device language. "English" selects the
            // month-first English pattern, and any other non-empty value selects the
            // year-month-day pattern.
            val languageInfo = MMKV.defaultMMKV().decodeString("languageInfo", "")
            if (!languageInfo.isNullOrEmpty()) {
                if (languageInfo == "English"){
                    val pattern = "MM/dd/yyyy HH:mm"
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat(pattern, Locale.ENGLISH)
                    } else {
                        SimpleDateFormat(pattern, Locale.ENGLISH)
                    }
                    // SimpleDateFormat.format accepts the Long as epoch milliseconds and renders
                    // it in the device's default time zone.
                    sdf.format(validPeriod)
                }else{
                    val pattern = "yyyy年MM月dd日 HH:mm"
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // With no locale argument, the formatter uses the device's default locale.
                        SimpleDateFormat(pattern)
                    } else {
                        SimpleDateFormat(pattern)
                    }
                    sdf.format(validPeriod)
                }
            }else{
                // Used only when nothing is stored, so a language code of "en" gives the English
                // pattern and every other language gives the year-month-day one.
                val systemLanguage = resources.configuration.locale.language
                if (systemLanguage == "en"){
                    val pattern = "MM/dd/yyyy HH:mm"
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat(pattern, Locale.ENGLISH)
                    } else {
                        SimpleDateFormat(pattern, Locale.ENGLISH)
                    }
                    sdf.format(validPeriod)
                }else{
                    val pattern = "yyyy年MM月dd日 HH:mm"
                    val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat(pattern)
                    } else {
                        SimpleDateFormat(pattern)
                    }
                    sdf.format(validPeriod)
                }
            }
        }
        expirationTime.text = time

    }

    private fun checkExpire(validPeriod: Long): Boolean {
        // A value of 0 or less counts as expired. Otherwise the account is expired once the
        // millisecond timestamp is earlier than now.
        if (validPeriod > 0) {
            val nowTime = System.currentTimeMillis()
            Log.d("validPeriod==>$validPeriod, nowTime==>$nowTime")
            // A timestamp equal to the current time counts as not yet expired, because the
            // comparison is strict.
            return validPeriod < nowTime
        }
        return true
    }

    /**
     * Starts the progress feedback for each request. GET_RECHARGE_INFO shows the refresh spinner
     * and PAY shows the blocking order dialog.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息")
                // Also covers the first load from initData, where the spinner appears even though
                // the user never pulled.
                swipeLayout.isRefreshing = true
            }

            HttpReqType.PAY -> {
                Logger.d("支付获取订单号")
                // Shows the non-cancelable dialog, which httpSuccess or httpFailure for PAY closes
                // again.
                showLoadingDialog(resources.getString(R.string.GeneratingOrder))
            }
            else -> {}
        }
    }

    /**
     * Handles successful responses per request type. For the JSON-style responses, any code other
     * than "1000" is shown as an error toast and stops the handling there.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息请求成功")
                swipeLayout.isRefreshing = false
                val rechargeInfoRsp = httpStatus.rsp as RechargeInfoRsp
                // The error text is "code:message" when the message is not blank. Otherwise it is
                // the localized failure text with the code in full-width parentheses, for example
                // a code of 500 with no message becomes the failure text followed by (500).
                if (rechargeInfoRsp.code != "1000") {
                    val errorString = rechargeInfoRsp.message
                    val resultRT = java.lang.StringBuilder()
                    if (!errorString.isNullOrBlank()) {
                        resultRT.append(rechargeInfoRsp.code)
                        resultRT.append(":")
                        resultRT.append(rechargeInfoRsp.message)
                    } else {
                        resultRT.append("${resources.getString(R.string.FailedRechargeList)}（${rechargeInfoRsp.code}）")
                    }
                    RxToast.error(resultRT.toString())
                    return
                }
                val vpnChannel = rechargeInfoRsp.data
                val recharge: List<Grade>? = vpnChannel?.gradeList
                if (recharge != null) {
                    // A null or empty grade list leaves any grid that is already shown unchanged.
                    if (recharge.size > 0) {
                        initAdapter(recharge)
                    }
                }
            }

            HttpReqType.PAY -> {
                hideLoadingDialog()
                Logger.d("生成订单请求成功")
                val rsp = httpStatus.rsp as PayRsp
                if (rsp.code != "1000") {
                    val errorString = rsp.message
                    val resultRT = java.lang.StringBuilder()
                    if (!errorString.isNullOrBlank()) {
                        resultRT.append(rsp.code)
                        resultRT.append(":")
                        resultRT.append(rsp.message)
                    } else {
                        resultRT.append("${resources.getString(R.string.OrderGenerationFailed)}（${rsp.code}）")
                    }
                    RxToast.error(resultRT.toString())
                    return
                }
                // Keeps the trade number, then passes the whole trade to orderPayment, which
                // builds the payment method picker.
                outTradeNo = rsp.data?.outTradeNo!!
                val payUrl = rsp.data.payUrl.toString()
                orderPayment(rsp.data)
                Logger.e("支付url：$payUrl")
            }

            // The order response for this type carries a payUrl, which is opened through
            // ACTION_VIEW in whatever app handles that link.
            HttpReqType.unionPay -> {
                val rsp = httpStatus.rsp as PayRsp
                if (rsp.code != "1000") {
                    val errorString = rsp.message
                    val resultRT = java.lang.StringBuilder()
                    if (!errorString.isNullOrBlank()) {
                        resultRT.append(rsp.code)
                        resultRT.append(":")
                        resultRT.append(rsp.message)
                    } else {
                        resultRT.append("${resources.getString(R.string.OrderGenerationFailed)}（${rsp.code}）")
                    }
                    RxToast.error(resultRT.toString())
                    return
                }
                if (rsp.data != null){
                    //跳转浏览器
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(rsp.data.payUrl)))
                }
            }

            // Continues the Stripe option. It stores the client secret and starts the Alipay
            // confirmation. If data is missing, it closes the loading that the Stripe click
            // showed.
            HttpReqType.StripeType -> {
                val resultRT = httpStatus.rsp as PayUploadParamData
                if (resultRT.data!=null){
                    paymentIntentClientSecret = resultRT.data.clientSecret.toString()
                    startCheckout()
                }else{
                    hideLoading()
                    RxToast.info(getString(R.string.NoPaymentReceipt))
                }
            }
            // Reached from onRestart. Success here is a numeric code of 0 rather than "1000". A
            // null code or any other value is only logged, and the old expiry text stays.
            HttpReqType.CHECK_LOGIN->{
                Logger.d("支付成功更新有效期")
                val tempRsp = httpStatus.rsp
                if (tempRsp is CheckLoginRsp) {
                    if (tempRsp.code == null || tempRsp.code != 0) {
                        Logger.d("微信或者支付宝支付成功更新有效期失败：" + tempRsp.code + tempRsp.msg)
                        return
                    }
                    if (tempRsp.data != null) {
                        setExpireDate(tempRsp.data.vpnExpireTime)
                    }
                }
            }
            // Also reached from onRestart. The first-recharge dialog appears only when the stored
            // flag is false and the record list holds exactly one entry.
            HttpReqType.EXPENSES_RECORD->{
                if (httpStatus.reqType == HttpReqType.EXPENSES_RECORD) {
                    if (mPageInfo.isFirstPage()) {
                        swipeLayout.isRefreshing = false
                    }
                    val rsp = httpStatus.rsp
                    if (rsp is ExpensesRecordRsp) {
                        if (rsp.code == "1000") {
                            if (rsp.data != null) {
                                val firstTimeRecharge = MMKV.defaultMMKV().decodeBool("FirstTimeRecharge", false)
                                val moneyRecords: List<ExpensesRecord>? = rsp.data.expensesRecords
                                // The flag is saved only in the dialog's cancel callback, so
                                // closing the dialog any other way lets it appear again after the
                                // next restart.
                                if (!moneyRecords.isNullOrEmpty() && !firstTimeRecharge && moneyRecords.size == 1) {
                                    val dialog = SingSuccessViewDialog(this@MemberRechargeActivity, R.mipmap.first_re, true)
                                    dialog.showDialog()
                                    dialog.setOnDialogClickListener(object : SingSuccessViewDialog.OnDialogClickListener {
                                        override fun onCancelClickListener() {
                                            MMKV.defaultMMKV().encode("FirstTimeRecharge",true)
                                            dialog.dismiss()
                                        }
                                    })
                                }
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Failures of the same request types undo their progress UI and show a generic error.
     * CHECK_LOGIN failures are only logged, so the old expiry stays visible.
     */
    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.GET_RECHARGE_INFO -> {
                Logger.d("获取充值续费信息异常" + httpStatus.msg)
                swipeLayout.isRefreshing = false
                RxToast.error(resources.getString(R.string.DataError))
            }

            HttpReqType.PAY -> {
                hideLoadingDialog()
                Logger.d("获取支付订单号异常" + httpStatus.msg)
                RxToast.error(resources.getString(R.string.DataPayNumber))
            }

            HttpReqType.unionPay -> {
                Logger.d("OrderGenerationFailed" + httpStatus.msg)
                RxToast.error(resources.getString(R.string.OrderGenerationFailed))
            }
            HttpReqType.StripeType -> {
                // Closes the loading that the Stripe click opened, since no client secret will
                // arrive.
                hideLoading()
                RxToast.error(resources.getString(R.string.NoPaymentReceipt))
            }
            HttpReqType.CHECK_LOGIN->{
                Logger.d("刷新数据异常" + httpStatus.msg)
            }
            else -> {}
        }
    }

    /**
     * The local variable shadows the field. The dialog is created only once, its text is replaced
     * on every call, and show is skipped when it is already visible, so repeated PAY loads do not
     * stack dialogs.
     */
    private fun showLoadingDialog(content: String) {
        var rxDialogShapeLoading = rxDialogShapeLoading
        if (rxDialogShapeLoading == null) {
            this.rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading = this.rxDialogShapeLoading
        rxDialogShapeLoading!!.setLoadingText(content)
        rxDialogShapeLoading.setCancelable(false)
        if (!rxDialogShapeLoading.isShowing) {
            rxDialogShapeLoading.show()
        }
    }

    /**
     * Safe to call before any dialog exists. It only cancels the dialog while it is visible.
     */
    private fun hideLoadingDialog() {
        if (rxDialogShapeLoading != null && rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.cancel()
        }
    }

    //初始化充值列表
    private fun initAdapter(recharge:List<Grade>) {
        val string = "dataInfo::"+recharge.size
        Log.i(string)
        val adapter = VIPRechargeAdapter()
        val manage: RecyclerView.LayoutManager = GridLayoutManager(CommonUtils.getApp(), 2, RecyclerView.VERTICAL, false)
        rvRechargeList.layoutManager = manage
        adapter.setGradeList(recharge, this)
        rvRechargeList.adapter = adapter

        adapter.setListener(object : VIPRechargeAdapter.VIPRechargeItemClickListener {
            // Records the tapped grade right away. The pay label is only updated when the amount
            // is non-null.
            override fun onItemClick(noteItem: Grade) {
                selectedGrade = noteItem
                val testAmount = noteItem.amount
                val realPrice: Float? = testAmount?.toFloat()
                if (realPrice != null) {
                    val testID = noteItem.id
                    if (testID != null){
                        // A null id leaves the previous selectedGradeID in place.
                        selectedGradeID = testID
                    }
                    // "#0.00" always prints two decimals, so an amount of 9.9 shows as 9.90 and
                    // 0.5 shows as 0.50.
                    val decimalFormat = DecimalFormat("#0.00")
                    tvPay.text = "${resources.getString(R.string.PayNow)}（${decimalFormat.format(realPrice)}）"
                }
            }
        })
    }

    //打开支付
    private fun startCheckout() {
        val activity = this@MemberRechargeActivity
        GlobalScope.launch {
            runCatching {
                val params = ConfirmPaymentIntentParams.createAlipay(paymentIntentClientSecret)
                stripe.confirmAlipayPayment(
                    params,
                    AlipayAuthenticator { alipaySignature ->
                        PayTask(activity).payV2(alipaySignature, true)
                    }
                )
            }.onSuccess { paymentResult ->
                activity.hideLoading()
                // Succeeded shows the completion toast and RequiresAction shows the cancellation
                // toast. Any other status is only logged, with no toast.
                if (paymentResult.intent.status == StripeIntent.Status.Succeeded) {
                    Log.i("startCheckout：支付成功")
                    // The coroutine is not on the main thread, so every toast is posted through
                    // ThreadUtils.runOnUiThread.
                    ThreadUtils.runOnUiThread {
                        RxToast.info(activity.getString(R.string.PaymentCompleted))
                    }
                } else if (paymentResult.intent.status == StripeIntent.Status.RequiresAction) {
                    Log.i("startCheckout：RequiresAction")
                    ThreadUtils.runOnUiThread {
                        RxToast.info(activity.getString(R.string.PaymentCancellation))
                    }
                } else {
                    Log.i("startCheckout status::" + paymentResult.intent.status)
                }
            }.onFailure { error ->
                Log.i("startCheckout：支付失败${error.message}")
                activity.hideLoading()
                ThreadUtils.runOnUiThread {
                    RxToast.info(activity.getString(R.string.NoPaymentReceipt))
                }
            }
        }
    }


    /**
     * Opens a picker that reveals only the options listed in the trade's payType entries. If that
     * list is null, no dialog opens at all. Entries whose payModel is not 10, 11 or 7 reveal
     * nothing.
     */
    private fun orderPayment(rechargeByPhone: Trade) {
        Log.i("PayGradeIDTEST:$selectedGradeID")
        //后端返回哪些支付方式就显示哪些
        if (rechargeByPhone.payType != null) {
            val dialog = MaterialDialog(this)
            dialog.cancelable(true)
            dialog.cornerRadius(res = R.dimen.dp_10)
            dialog.customView(
                viewRes = R.layout.backup_payment_dialog,
                scrollable = false,
                noVerticalPadding = true,
                horizontalPadding = false
            )
            // Each entry adds its own section. payModel 10 fills the aggregate-payment row and 11
            // fills the quick-payment row, each labelled with payChannel, and within them payType
            // 1 or 2 reveals one icon.
            for (payType in rechargeByPhone.payType!!) {
                when (payType.payModel) {
                    10 -> {
                        dialog.findViewById<LinearLayout>(R.id.llAggregatePayment).visibility = View.VISIBLE
                        val juhePay = dialog.findViewById<TextView>(R.id.JUhePay)
                        juhePay.visibility = View.VISIBLE
                        juhePay.text = payType.payChannel
                        when (payType.payType) {
                            1 -> {
                                val ivAlipay = dialog.findViewById<AppCompatImageView>(R.id.ivAlipay)
                                ivAlipay.visibility = View.VISIBLE
                                ivAlipay.setOnClickListener {
                                    val payModel = payType.payModel
                                    val payType1 = payType.payType
                                    val payParam = payType.payParam
                                    // Sends the entry's own model, type and parameter. If any of
                                    // the three is null, it falls back to fixed values with the
                                    // same model and type numbers as this branch.
                                    if (payModel != null && payType1 != null && payParam != null) {
                                        viewModel.orderPayment(rechargeByPhone, payModel, payType1, payParam)
                                        dialog.dismiss()
                                    } else {
                                        viewModel.orderPayment(rechargeByPhone, 10, 1, "ip@影喵充值")
                                        dialog.dismiss()
                                    }
                                }
                            }
                            2 -> {
                                val ivWechatPay = dialog.findViewById<AppCompatImageView>(R.id.ivWechatPay)
                                ivWechatPay.visibility = View.VISIBLE
                                ivWechatPay.setOnClickListener {
                                    val payModel = payType.payModel
                                    val payType1 = payType.payType
                                    val payParam = payType.payParam
                                    if (payModel != null && payType1 != null && payParam != null) {
                                        viewModel.orderPayment(rechargeByPhone, payModel, payType1, payParam)
                                        dialog.dismiss()
                                    } else {
                                        viewModel.orderPayment(rechargeByPhone, 10, 2, "ip@影喵充值")
                                        dialog.dismiss()
                                    }
                                }
                            }
                        }
                    }
                    // Mirrors the payModel 10 branch, but uses the quick-payment row and its
                    // icons.
                    11 -> {
                        dialog.findViewById<LinearLayout>(R.id.llQuickPayment).visibility = View.VISIBLE
                        val kjPay = dialog.findViewById<TextView>(R.id.KJPay)
                        kjPay.visibility = View.VISIBLE
                        kjPay.text = payType.payChannel
                        when (payType.payType) {
                            1 -> {
                                val ivQuickPayment = dialog.findViewById<AppCompatImageView>(R.id.ivQuickPayment)
                                ivQuickPayment.visibility = View.VISIBLE
                                ivQuickPayment.setOnClickListener {
                                    val payModel = payType.payModel
                                    val payType1 = payType.payType
                                    val payParam = payType.payParam
                                    if (payModel != null && payType1 != null && payParam != null) {
                                        viewModel.orderPayment(rechargeByPhone, payModel, payType1, payParam)
                                        dialog.dismiss()
                                    } else {
                                        viewModel.orderPayment(rechargeByPhone, 11, 1, "ip@影喵充值")
                                        dialog.dismiss()
                                    }
                                }
                            }
                            2 -> {
                                val ivQPWechatPay = dialog.findViewById<AppCompatImageView>(R.id.ivQPWechatPay)
                                ivQPWechatPay.visibility = View.VISIBLE
                                ivQPWechatPay.setOnClickListener {
                                    val payModel = payType.payModel
                                    val payType1 = payType.payType
                                    val payParam = payType.payParam
                                    if (payModel != null && payType1 != null && payParam != null) {
                                        viewModel.orderPayment(rechargeByPhone, payModel, payType1, payParam)
                                        dialog.dismiss()
                                    } else {
                                        viewModel.orderPayment(rechargeByPhone, 11, 2, "ip@影喵充值")
                                        dialog.dismiss()
                                    }
                                }
                            }
                        }
                    }
                    // The Stripe option does not call orderPayment. It needs a selected grade id
                    // and an installed Alipay app, and it continues through getPayClientSecret and
                    // the StripeType response.
                    7 -> {
                        dialog.findViewById<LinearLayout>(R.id.llStripe).visibility = View.VISIBLE
                        dialog.findViewById<LinearLayout>(R.id.llStripePay).visibility = View.VISIBLE
                        dialog.findViewById<TextView>(R.id.tvStripePay).visibility = View.VISIBLE
                        dialog.findViewById<AppCompatImageView>(R.id.ivStripeAlipay).visibility = View.VISIBLE
                        dialog.findViewById<AppCompatImageView>(R.id.ivStripeAlipay).setOnClickListener {
                            if (selectedGradeID != 0) {
                                if (!PayUtils.isAlipayInstalled(this)) {
                                    RxToast.error(resources.getString(R.string.AlipayNotInstalled))
                                    return@setOnClickListener
                                }
                                // The picker closes before loading starts, so the StripeType
                                // success or failure handler is what closes the loading later.
                                dialog.dismiss()
                                //启动支付
                                showLoading(resources.getString(R.string.PaymentIn), this)
                                Log.i("PayGradeID:$selectedGradeID")
                                viewModel.getPayClientSecret(selectedGradeID)
                            } else {
                                // With no grade id recorded, the click only closes the picker and
                                // shows the no-payment toast.
                                dialog.dismiss()
                                RxToast.info(getString(R.string.NoPaymentReceipt))
                            }
                        }
                    }
                }
            }
            // The back icon in the custom layout is the dialog's own close control, in addition to
            // cancelable(true).
            dialog.getCustomView().findViewById<AppCompatImageView>(R.id.ivBack).setOnClickListener { dialog.dismiss() }
            dialog.show()
        }
    }

    /**
     * When the screen becomes visible again, for example after the browser payment page, it
     * refreshes the expiry through CHECK_LOGIN and fetches the expenses record. mPageInfo is
     * passed along unchanged.
     */
    override fun onRestart() {
        super.onRestart()
        android.util.Log.e("MemberRechargeActivity", " onRestart 重新可见之后刷新有效期")
        viewModel.checkLogin()
        viewModel.getExpensesRecord(mPageInfo)
    }
}
