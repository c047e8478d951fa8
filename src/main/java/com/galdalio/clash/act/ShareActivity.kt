/*
 * Shows a user's share text and link, and lets them send it through the system share sheet.
 * onCreate binds the views, then initData reads the stored username, asks ShareAtyVM for share
 * info and observes its statusData. Loading shows a dialog. Success fills the views and reveals
 * the share button when the code is 1000. Failure shows a warning. shareUrl carries the link from
 * the success branch to shareText.
 */
package com.galdalio.clash.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import com.tencent.mmkv.MMKV
import com.galdalio.clash.R
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.HttpStatus
import com.galdalio.clash.net.http.entity.AppShareInfoRsp
import com.galdalio.clash.view.RxToast
import com.galdalio.clash.view.dialog.RxDialogShapeLoading

class ShareActivity : BaseActivity() {
    /**
     * Set only by a response whose code is 1000, and read by shareText.
     */
    private var shareUrl: String? = ""
    private lateinit var tvShareContent: TextView
    private lateinit var tvShareUrl: TextView
    private lateinit var shareBtn: View
    /**
     * Assigned only when a Loading status arrives, so the Success and Failure branches rely on
     * Loading having come first.
     */
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    private lateinit var aiBack: AppCompatImageView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_share)
        // initView runs first so the lateinit views exist before any status callback touches them.
        initView()
        initData()
    }

    private fun initData() {
        val shareAtyVM = ViewModelProvider(this).get(ShareAtyVM::class.java)

        val registerPhone = MMKV.defaultMMKV().decodeString("remember_username")
        // With no stored username no request is made, and the screen keeps its layout's initial
        // content.
        if (registerPhone != null) {
            shareAtyVM.share(registerPhone)
        }

        // Observing with the activity as lifecycle owner ties delivery of these statuses to this
        // screen's lifecycle.
        shareAtyVM.statusData.observe(this){
            when(it){
                is HttpStatus.Loading -> {
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage(resources.getString(R.string.GettingSharedInformation))
                    rxDialogShapeLoading.show()
                }
                is HttpStatus.Success -> {
                    rxDialogShapeLoading.cancel()
                    // The cast assumes this view model's success payload is always an
                    // AppShareInfoRsp.
                    val appShareInfoRsp = it.rsp as AppShareInfoRsp
                    // Any code other than 1000, including a missing one, counts as failure, and
                    // the server message is appended to the warning.
                    if (appShareInfoRsp.code == null || appShareInfoRsp.code != 1000) {
                        RxToast.warning(resources.getString(R.string.FailedSharedInformation) + appShareInfoRsp.message)
                    } else {
                        tvShareContent.text = appShareInfoRsp.data?.shareInfo

                        // A value such as "您的专属链接为:abc" is shown as the label on one line and abc
                        // on the next; only the displayed text changes, and shareUrl keeps the raw
                        // value.
                        var shareUrlString =
                            appShareInfoRsp.data?.shareUrl.toString().replace(
                                "您的专属链接为:",
                                "您的专属链接为:\n"
                            )
                        tvShareUrl.text = shareUrlString
                        shareUrl = appShareInfoRsp.data?.shareUrl
                        // The button becomes visible only after valid share data has arrived.
                        shareBtn.visibility = View.VISIBLE
                    }
                }
                is HttpStatus.Failure -> {
                    RxToast.warning(resources.getString(R.string.FailedSharedInformationStr))
                    rxDialogShapeLoading.cancel()
                }
            }
        }
    }

    private fun initView() {
        tvShareContent = findViewById(R.id.tv_share_conetent)
        tvShareUrl = findViewById(R.id.tv_share_url)
        shareBtn = findViewById(R.id.tv_share_btn)
        aiBack = findViewById(R.id.aiBack)
        aiBack.setOnClickListener {
            finish()
        }
        shareBtn.setOnClickListener {
            shareText()
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent from the ShareTxt string followed by shareUrl, and
     * opens the system chooser with no title.
     */
    fun shareText(){
        val shareText = resources.getString(R.string.ShareTxt)+ shareUrl
        val textIntent = Intent()
        textIntent.action = Intent.ACTION_SEND
        textIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        textIntent.type = "text/plain"
        startActivity(Intent.createChooser(textIntent, null))
    }
}
