/*
 * Shows a passed-in URL in a portrait WebView with a progress bar. It hands payment-app and other
 * non-web links to other apps. When the main page fails to load, it falls back once to another
 * stored host. onCreate reads the required "url" extra and wires the back button to page history,
 * and setWebView attaches webClient and a chrome client before loading. webClient's error
 * callbacks call switchBaseUrl, which picks a different host from the MMKV set "router_host" and
 * loads a recharge page built from stored user values.
 */
package com.galdalio.clash.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.act.ExpensesRecordActivity
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.StatusBarUtils
import com.galdalio.clash.view.RxToast
import java.util.HashMap

@SuppressLint("SetJavaScriptEnabled")
class BZYWebViewNormal : AppCompatActivity() {

    private lateinit var url: String
    private lateinit var webView: WebView
    private lateinit var wv_pb: ProgressBar
    private lateinit var tvRechargeRecord: TextView
    private lateinit var aiBack: AppCompatImageView
    /**
     * Set at the start of switchBaseUrl, so later errors never switch hosts again, even if no
     * other host was found.
     */
    var isReloaded = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this).init()
        setContentView(R.layout.web_normal_layout)
        initView()
    }

    private fun initView() {
        // Callers must supply a "url" extra; without one, this line throws.
        url = intent.getStringExtra("url")!!
        aiBack = findViewById(R.id.aiBack)
        webView = findViewById(R.id.webView)
        wv_pb = findViewById(R.id.wv_pb)
        tvRechargeRecord = findViewById(R.id.tvRechargeRecord)
        tvRechargeRecord.setOnClickListener {
            startActivity(Intent(this, ExpensesRecordActivity::class.java))
        }
        aiBack.setOnClickListener {
            Log.d("canGoBack==>${webView.canGoBack()}")
            // Back walks the WebView history first and closes the activity only when there is none
            // left.
            if(webView.canGoBack()){
                webView.goBack()
            }else{
                finish()
            }
        }
        setWebView()
    }

    private fun setWebView() {
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        val webSet = webView.settings
        webSet.javaScriptEnabled = true//支持js
        webSet.domStorageEnabled = true//支持缓存localStorage的使用
        webSet.allowFileAccess = true//允许访问文件

        /*
         * 允许webview在https页面中加载http的图片等被动内容，脚本等主动内容仍需https
         * */
        webSet.mixedContentMode=WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        webView.apply {

            // webClient is a property built at construction, so it is already set when onCreate
            // gets here.
            webViewClient = webClient
            webChromeClient = object : WebChromeClient() {

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // Progress runs from 0 to 100; showing and hiding the bar is left to
                    // onPageStarted and onPageFinished.
                    wv_pb.progress = newProgress
                }
            }
        }

        Log.d("webView 加载url:${url}")
        webView.loadUrl(url)
    }

    // 创建 WebView 的 WebViewClient 客户端
    val webClient: WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Each app scheme is handed to an ACTION_VIEW intent and never loaded in the page. If
            // no app can take it, startActivity throws and a toast is shown instead.
            if (url!!.startsWith("weixin://")){
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }catch (exc: Exception){
                    RxToast.showToast("该手机没有安装微信")
                }
                return true
            }
            else if (url.startsWith("alipays://")||url.startsWith("alipay")){
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }catch (exc: Exception){
                    RxToast.showToast("该手机没有安装支付宝")
                }
                return true
            }
            else if (url.startsWith("openapp.jdmobile://")){
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }catch (exc: Exception){
                    RxToast.showToast("该手机没有安装京东")
                }
                return true
            } else if (!url.startsWith("http") && !url.startsWith("https")) {
                return true
            }
            // Matching pay pages are reloaded with a fixed Referer header; returning true stops
            // the default load, so only this call loads them.
            if (url.contains("wx.tenpay.com")) {
                val map: MutableMap<String, String> = HashMap(1)
                map["Referer"] = "http://www.baidu.com"
                view!!.loadUrl(url, map)
                return true
            }
            // False lets the WebView load ordinary web links itself.
            return false
        }

        override fun onReceivedError( view: WebView?,  request: WebResourceRequest?,   error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            Log.d("onReceivedError")
            // Only a failed page load switches hosts, not a failed image or script on the page.
            if(!isReloaded && request?.isForMainFrame == true){
                switchBaseUrl()
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError ) {
            Log.e("===:ssl error:" + error.url)
            // Unlike onReceivedError, this has no main-frame check, so a bad certificate on any
            // resource can trigger the host switch.
            handler.cancel() // 拒绝无效证书
            if(!isReloaded){
                switchBaseUrl()
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("onPageStarted")
            wv_pb.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            Log.d("onPageFinished")
            wv_pb.visibility = View.GONE

        }
    }
    private fun switchBaseUrl(){
        isReloaded = true
        val mmkv = MMKV.defaultMMKV()
        // Hosts are compared to this value as whole strings, so a host counts as current only if
        // it is exactly equal.
        val originUrl = NetService.getCurrentUrl()
        var newUrl = ""

        val hostSet = mmkv.decodeStringSet("router_host", HashSet<String>())
        if (hostSet != null && hostSet.isNotEmpty()) {
            // newUrl is overwritten on each match, so the last differing host in iteration order
            // wins. For example, with {A, B, C} and B current, the result is whichever of A or C
            // comes later.
            for (host in hostSet) {
                if (host != originUrl) {
                    newUrl = host
                    Log.d("go new url r==>$newUrl")
                }
            }
            // If the set is empty, or holds only the current host, nothing is loaded and the
            // failed page stays.
            if (newUrl.isNotBlank()) {
                Log.d("go reload")

                val ph_token = mmkv.decodeString("ph_token", "")
                val user_id = mmkv.decodeString("user_id", "")
                val remember_username = mmkv.decodeString("remember_username", "")
                // remember_username, user_id and ph_token go in as a, b and c, each passed through
                // Uri.encode, and d is fixed at 2.
                val rechargeUrl = "${newUrl}/78zccgy0nsgknh9n4" +
                        "/recharge?a=${Uri.encode(remember_username)}&b=${Uri.encode(user_id)}&c=${Uri.encode(ph_token)}&d=${2}"
                webView.loadUrl(rechargeUrl)
            }
        }
    }

}
