package com.galdalio.clash.webview

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.alipay.sdk.app.PayTask
import com.orhanobut.logger.Logger
import com.galdalio.clash.R
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.NormalRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading
import java.io.File

class BZYWebViewActivity : AppCompatActivity() {
    lateinit var viewModel: BZYWebViewVM
    private lateinit var webView: WebView
    /**
     * Becomes true once a payment app has been launched or the SDK has reported a result. onStart
     * reads it to skip reloading, onResume reads it to cap polling, and onDestroy clears it.
     */
    var isPayed = false
    /**
     * Order number read from the intent for types "2" and "10". Every status query sends it.
     */
    private lateinit var wx_pay_outTradeNo: String
    /**
     * Retries left for status polling. It stays at Int.MAX_VALUE while the user is in the payment
     * app, so failed checks keep polling. onResume drops it to 5: the next five non-success
     * answers each trigger a new query, and the sixth finishes with a failure toast.
     */
    var wxPayCheckStatusCount = Int.MAX_VALUE
    /**
     * Created on the first Loading status and reused for every later query.
     */
    private var rxDialogShapeLoading:RxDialogShapeLoading? = null

    companion object {
        /**
         * 微信支付成功
         */
        const val WX_PAY_SUCCESS = 1
        /**
         * 支付宝支付成功
         */
        const val ALI_PAY_SUCCESS = 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_webview)
        viewModel = ViewModelProvider(this).get(BZYWebViewVM::class.java)
        initView()
    }

    private fun initView(){
        webView = findViewById(R.id.webView)
    }

    override fun onStart() {
        super.onStart()
        val payType = intent.getStringExtra("pay_type")
        Logger.d("onStart：${isPayed} 跳转APP支付：${payType}" )
        if (!isPayed){ //防止回到当前页面又跳转支付宝支付
            // Settings and the WebViewClient are installed before any loadUrl, so the first
            // navigation already goes through the interception logic.
            setWebView(payType)
            when(payType){
                "1" -> {//支付宝支付
                    // On Q and later the page lives in app-specific external storage. Older
                    // versions, where other apps may write shared storage, use the app's own
                    // internal files directory.
                    val filePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        File(MainApplication.app!!.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString()+"/html").path
                    }else{
                        File(MainApplication.app!!.filesDir, "html").path
                    }
                    // The file URL below only opens because setWebView enables file access for
                    // type "1".
                    val file = File(filePath,"alipay.html")
                    Logger.d("file://"+file.absoluteFile)
                    webView.loadUrl("file://"+file.absoluteFile)
                }
                "2","10" -> {//微信支付 //微信域名转发
                    // Polling has no practical limit until onResume lowers this after the user
                    // comes back.
                    wxPayCheckStatusCount = Int.MAX_VALUE
                    // The extra must be present; the !! assertion throws if it is missing.
                    wx_pay_outTradeNo = intent.getStringExtra("wx_pay_outTradeNo")!!
                    val url = intent.getStringExtra("wx_pay_url")
                    val header = HashMap<String, String>()
                    // The pay page is requested with this extra Referer header.
                    header["Referer"] = "https://test.example/"
                    webView.loadUrl(url!!,header)
                }
                else -> {

                }
            }

        }
    }
    override fun onResume() {
        super.onResume()
        val payType = intent.getStringExtra("pay_type")
        Logger.d("onResume：${isPayed} 跳转APP支付：${payType}")

        // Back from the payment app, types "2" and "10" get the bounded retry count.
        if (isPayed && (payType=="2" || payType=="10")){ //微信支付
            // onStart has already skipped reloading because isPayed is true, so only the counter
            // changes here.
            wxPayCheckStatusCount = 5
        }
    }

    private fun setWebView(payType:String?){
        Logger.d("跳转支付页面："+payType)
        // Remote WebView debugging is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = payType == "1"
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        webView.webViewClient = object : WebViewClient() {
            // Every path returns true, so the WebView never navigates on its own. For type "1",
            // http links are loaded explicitly when the SDK declines them; for the other types,
            // every link is swallowed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Logger.d("访问的url地址：$url")
                if (payType == "1"){
                    // Non-http schemes are dropped here; only http links reach PayTask.
                    if (!url.startsWith("http") && !url.startsWith("https")){ //拦截拉起支付宝支付
                        return true
                    }
                    Logger.d("跳转支付宝支付")
                    val task = PayTask(this@BZYWebViewActivity)
                    // 由支付宝 SDK 拦截支付链接，未拦截时按普通页面加载
                    val isIntercepted = task.payInterceptorWithUrl(url, true) { result ->
                        Logger.d("支付结果返回:" + result.resultCode + " : " + result.returnUrl)
                        // Set before the branch so that, whatever the code, a later onStart does
                        // not reload the page.
                        isPayed = true
                        // The UI work runs through runOnUiThread, so it does not depend on which
                        // thread the SDK calls back on.
                        runOnUiThread {
                            // "9000" is the only success and returns ALI_PAY_SUCCESS. "5000" and
                            // any unlisted code leave the activity open.
                            when (result.resultCode) {
                                "4000" -> {
                                    RxToast.error("订单支付失败")
                                    finish()
                                }
                                "5000" -> {
                                    RxToast.error("重复的请求")
                                }
                                "6001" -> {
                                    RxToast.warning("已取消支付")
                                    finish()
                                }
                                "6002" -> {
                                    RxToast.error("网络连接出错")
                                    finish()
                                }
                                "9000" -> {
                                    setResult(ALI_PAY_SUCCESS)
                                    finish()
                                }
                            }
                        }
                    }
                    if (!isIntercepted) {
                        view.loadUrl(url)
                    }
                }else if (payType == "2" || payType=="10" || payType=="9"){
                    Logger.d("烦烦烦烦烦烦烦烦烦烦烦烦烦烦烦")
                    if (!url.startsWith("http") && !url.startsWith("https")){ //拦截拉起微信支付
                        if (url.startsWith("weixin://wap/pay?")){
                            isPayed = true
                            Logger.d("跳转微信支付2")
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                            // A status loop already running goes on; a second one is not started.
                            if (viewModel.statusData.hasObservers()) return true
                            // Bound to this activity's lifecycle. The loop is: query, Loading
                            // shows the dialog, and then Success or Failure either ends the
                            // activity or issues the next query.
                            viewModel.statusData.observe(this@BZYWebViewActivity){ status ->
                                when (status) {
                                    is HttpStatus.Failure -> { //支付失败，被取消了，等情况
                                        Logger.d("查询微信支付状态失败" + wxPayCheckStatusCount)
                                        // Failed requests use the same retry budget as unpaid
                                        // answers.
                                        if (wxPayCheckStatusCount > 0) {
                                            wxPayCheckStatusCount--
                                            viewModel.wxCheckPayStatus(wx_pay_outTradeNo)
                                        } else {
                                            rxDialogShapeLoading?.cancel()
                                            RxToast.error("支付失败！")
                                            finish()
                                        }
                                    }
                                    is HttpStatus.Loading -> {
                                        Logger.d("开始查询微信支付状态")
                                        if (rxDialogShapeLoading == null){
                                            rxDialogShapeLoading = RxDialogShapeLoading(this@BZYWebViewActivity)
                                        }
                                        rxDialogShapeLoading!!.setLoadingText("正在查询订单状态，请稍后")
                                        // Because the dialog is not cancelable, back only closes
                                        // the activity after RxToast.doubleClickExit returns true.
                                        // Returning false leaves the key to the dialog's own
                                        // handling.
                                        rxDialogShapeLoading!!.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
                                            if (event.action == KeyEvent.ACTION_UP) {
                                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                    if (RxToast.doubleClickExit("")){
                                                        if (rxDialogShapeLoading!=null && rxDialogShapeLoading!!.isShowing){
                                                            rxDialogShapeLoading!!.cancel()
                                                        }
                                                        finish()
                                                    }
                                                }
                                            }
                                            false
                                        })
                                        rxDialogShapeLoading!!.setCancelable(false)
                                        // Loading arrives once per query, so the dialog is shown
                                        // only if it is not already visible.
                                        if (!rxDialogShapeLoading!!.isShowing){
                                            rxDialogShapeLoading!!.show()
                                        }
                                    }
                                    is HttpStatus.Success -> {
                                        Logger.d("查询微信支付状态请求成功 ${status.rsp}-$wxPayCheckStatusCount")
                                        // The response must be a NormalRsp; the cast throws
                                        // otherwise.
                                        val rsp = status.rsp as NormalRsp
                                        // Only code "1000" counts as paid.
                                        if (rsp.code != "1000") { //支付未成功
                                            Logger.d(rsp.code + rsp.message)
                                            if (wxPayCheckStatusCount > 0) {
                                                wxPayCheckStatusCount--
                                                viewModel.wxCheckPayStatus(wx_pay_outTradeNo)
                                            } else {
                                                rxDialogShapeLoading?.cancel()
                                                RxToast.error("支付失败！")
                                                finish()
                                            }
                                        } else {//支付成功
                                            if (rxDialogShapeLoading!=null && rxDialogShapeLoading!!.isShowing){
                                                rxDialogShapeLoading!!.cancel()
                                            }
                                            // The caller receives result code 2.
                                            setResult(2)
                                            finish()
                                        }
                                    }
                                }
                            }
                            // The first query starts right after the payment app is launched,
                            // while the counter is still Int.MAX_VALUE.
                            viewModel.wxCheckPayStatus(wx_pay_outTradeNo)
                        }
                    }
                }
                return true
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {

            }
        }
    }

    fun parseScheme(url: String): Boolean {
        return url.contains("platformapi/startApp", true) or (android.os.Build.VERSION.SDK_INT > 23 && url.contains(
            "platformapi",
            false
        ) && url.contains("startapp", true));
    }

    override fun onStop() {
        super.onStop()
        // Halts any in-flight page load while the activity is hidden, for example while the
        // payment app is in front.
        webView.stopLoading()
    }
    override fun onDestroy() {
        super.onDestroy()
        // The WebView is released with the activity, and isPayed is cleared.
        webView.destroy()
        isPayed = false
    }
}
