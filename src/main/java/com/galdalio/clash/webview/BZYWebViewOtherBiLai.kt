package com.galdalio.clash.webview

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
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

class BZYWebViewOtherBiLai : AppCompatActivity() {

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

        // When no username is stored, account stays null, the tip text keeps its layout default,
        // and null is put on the clipboard.
        var account = MMKV.defaultMMKV().decodeString("remember_username")
        if (account != null) {
            if (account.contains("@")) {
                // This re-reads the same key, so account is unchanged. An address like "a@b" is
                // copied as is.
                account = MMKV.defaultMMKV().decodeString("remember_username")
                tv_username_tip.setText("说明：已将您的账号 $account 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。")
            } else {
                account = MMKV.defaultMMKV().decodeString("remember_username") + "@account.example"
                tv_username_tip.setText("说明：已将您的虚拟账号 $account 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。")
            }
        }

        // 获取剪切板管理器
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 设置内容到剪切板
        val clipData = ClipData.newPlainText("name", account) // lable就是一个标记
        // The label "name" only tags the clip; the pasted text is the account value.
        cm.setPrimaryClip(clipData)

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
                //处理京东支付跳转APP
                if (url.startsWith("openapp.jdmobile://")) {
                    // startActivity throws when no installed app handles the scheme; the catch
                    // absorbs that, so the tap just does nothing.
                    try {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(url)
                        )
                        startActivity(intent)
                    } catch (e: java.lang.Exception) {
                    }
                    // Returning true keeps the WebView from trying to load the custom scheme
                    // itself, whether or not an app was opened.
                    return true
                }

                // 非 http(s) 链接不加载
                if (!(url.startsWith("http") || url.startsWith("https"))) {
                    // Returning true drops any other non-http(s) link, so e.g. tel:123 goes
                    // nowhere.
                    return true
                }

                // 由支付宝 SDK 判断是否拦截该链接
                val payTask = PayTask(this@BZYWebViewOtherBiLai)
                // A new PayTask is made for each navigation; it returns whether the SDK takes the
                // URL, and only then does the lambda later get a result.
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
                                // The caller sees 996 only for "9000"; the other branches finish
                                // without setResult, which leaves the activity result as canceled.
                                setResult(996)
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
