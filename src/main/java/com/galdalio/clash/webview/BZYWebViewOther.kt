/*
 * Shows a payment page in a WebView and reports Alipay H5 payment results back to the calling
 * activity. onCreate inflates the layout, then initView reads the payUrl and needShowTip extras,
 * puts a suffixed stored username on the clipboard for the user to paste into the page, and calls
 * setWebView before loading the URL. The client set in setWebView passes each http(s) navigation
 * to PayTask, which either takes the URL over and later reports a result code, or declines so the
 * page loads normally.
 */
package com.galdalio.clash.webview

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.alipay.sdk.app.PayTask
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.view.RxToast

class BZYWebViewOther : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var card_tip: CardView
    private lateinit var tv_username_tip: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_wvother_at_layout)
        initView()
    }

    private fun initView() {
        webView = findViewById(R.id.webView)
        tv_username_tip = findViewById(R.id.tv_username_tip)
        card_tip = findViewById(R.id.card_tip)

        val payUrl = intent.getStringExtra("payUrl")
        // needShowTip defaults to true, so the tip card is hidden only when the caller passes
        // false explicitly.
        val needShow = intent.getBooleanExtra("needShowTip", true)
        if (!needShow) {
            card_tip.visibility = View.GONE
        }

        val account = MMKV.defaultMMKV().decodeString("remember_username", "") + "@account.example"

        // 获取剪切板管理器
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 设置内容到剪切板
        val clipData = ClipData.newPlainText("name", account) // lable就是一个标记
        cm.setPrimaryClip(clipData)

        tv_username_tip.setText("说明：已将您的虚拟账号 $account 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。")

        Log.e("data", "跳转地址：$payUrl")

        // setWebView must run before loadUrl so JavaScript, DOM storage and the client are already
        // in place for the first page.
        setWebView(payUrl)
        webView.loadUrl(payUrl!!)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView(payUrl: String?) {
        Logger.d("跳转支付页面：$payUrl")
        // Content debugging is switched on only for debuggable builds, where flags AND
        // FLAG_DEBUGGABLE is nonzero; the setting is static and covers every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        val dir = applicationContext.cacheDir.absolutePath
        webView.settings.allowFileAccess = true
        // An HTTPS page shown here may not load HTTP subresources.
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // 非 http(s) 链接不加载
                if (!(url.startsWith("http") || url.startsWith("https"))) {
                    // Returning true tells the WebView to do nothing with the URL, so a link such
                    // as tel:123 is simply dropped.
                    return true
                }

                // 由支付宝 SDK 判断是否拦截该链接
                val payTask = PayTask(this@BZYWebViewOther)
                // payInterceptorWithUrl returns whether the SDK takes this URL; only when it does
                // will the lambda later receive the payment result.
                val isIntercepted = payTask.payInterceptorWithUrl(url, true
                ) { result ->
                    //  H5支付结果通知
                    Logger.d("支付结果返回:" + result.resultCode + " : " + result.returnUrl)
                    // setResult, finish and the toasts run through runOnUiThread so they happen on
                    // the main thread whichever thread the SDK calls back on.
                    runOnUiThread {
                        // Only "5000" leaves the page open; codes not listed here do nothing at
                        // all.
                        when (result.resultCode) {
                            "9000" -> {
                                Log.e("data", "支付宝支付成功")
                                // The caller sees 1001 only for "9000"; the other branches finish
                                // without setResult, which leaves the activity result as canceled.
                                setResult(1001)
                                finish()
                            }
                            "4000" -> {
                                RxToast.error("订单支付失败")
                                finish()
                            }
                            "5000" -> {
                                // 重复请求
                                RxToast.error("重复的请求")
                            }
                            "6001" -> {
                                // 中途取消
                                RxToast.warning("已取消支付")
                                finish()
                            }
                            "6002" -> {
                                // 网络连接出错
                                RxToast.error("网络连接出错")
                                finish()
                            }
                        }
                    }
                }

                if (!isIntercepted) {
                    // Because this method always returns true, a URL the SDK declines must be
                    // loaded by hand here or the page would never change.
                    view.loadUrl(url)
                }
                return true
            }
        }
    }
}
