/*
 * Sends the user to an external viewer for the support page instead of showing it here. On
 * creation it sets up a WebView and then calls ymKefu, which builds the address from a host plus
 * the remembered user name, fires an ACTION_VIEW intent and finishes. The host comes from kefuHost
 * if it is already set, otherwise from WebViewAtyVM.getKefuHost, whose result also refreshes the
 * cached MMKV copy. When that request fails, the cached host is used.
 */
package com.galdalio.clash.webview

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.vm.WebViewAtyVM
import java.net.URLEncoder

class BZYWebViewKeFu : BaseActivity() {

    private lateinit var webViewAtyVM: WebViewAtyVM
    private lateinit var webView: WebView
    /**
     * Empty until a host is known; once it is set, ymKefu skips the lookup and opens it directly.
     */
    var kefuHost = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_kefu_webview_layout)
        // The view model must exist before initView, because setWebView reaches ymKefu, which
        // calls it.
        webViewAtyVM = ViewModelProvider(this).get(WebViewAtyVM::class.java)
        observe(this, webViewAtyVM)
        initView()
    }


    private fun initView() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        webView = findViewById(R.id.webView)
        setWebView()
        countDown()
    }

    /**
     * 倒计时控制状态
     */
    private fun countDown() {
        // Ticks are ignored: only the end of the 5000 ms span matters, when updateStatus() runs in
        // the page once.
        object : CountDownTimer(5000,1000){
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                Log.d("onFinish")
                webView.evaluateJavascript("updateStatus()",null)
            }
        }.start()
    }

    private fun setWebView() {
        Log.d("setWebView 1")
        // Remote debugging of web contents is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        Log.d("setWebView 2")
        val webSet = webView.settings
        webSet.javaScriptEnabled = true//支持js
        webSet.domStorageEnabled = true//支持缓存localStorage的使用
        webSet.allowFileAccess = true//允许访问文件

        Log.d("setWebView 4")
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                // Runs for every loaded resource that matches either prefix, so updateStatus() can
                // fire several times per page.
                if (url.contains("https://image.crisp.chat/avatar/website")||url.contains("https://client.crisp.chat/static/javascripts/locales")){
                    webView.evaluateJavascript("updateStatus()",null)
                }


            }
        }



        Log.d("setWebView 5")
        ymKefu()
    }

    private fun ymKefu() {
        val mmkvUserName = MMKV.defaultMMKV().decodeString("remember_username", "")
        // Form-encoded so the name can be used as a query value; for example, a space becomes +.
        val encodedName = URLEncoder.encode(mmkvUserName, "UTF-8")
        Log.d("enNmae==>$encodedName")
        if (TextUtils.isEmpty(kefuHost)) {
            val mmkvHost = MMKV.defaultMMKV().decodeString("kefu_host", "")
            webViewAtyVM.getKefuHost(object : AsyncBodyCallback {
                override suspend fun suc(str: String) {
                    // MMKV is written only when the fetched host differs from the cached one.
                    if (str != mmkvHost) {
                        MMKV.defaultMMKV().encode("kefu_host", str)
                    }
                    kefuHost = str
                    // The name is joined with & and not ?, so the host string is used as if it
                    // already carries a query.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$str&app_account=$encodedName"))
                    startActivity(intent)
                    finish()
                }

                override fun err() {
                    // 请求失败时使用缓存的客服地址
                    if (!TextUtils.isEmpty(mmkvHost)) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$mmkvHost&app_account=$encodedName"))
                        startActivity(intent)
                        finish()
                    }
                }
            })
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("$kefuHost&app_account=$encodedName"))
            startActivity(intent)
            finish()
        }

    }
}
