/*
 * Shows a notice dialog with the given text, a download line built from a string resource plus the
 * URL, and a confirm view that forwards taps to an optional OnReadClickListener.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.TextView

import com.galdalio.clash.R

class DialogNotice : RxDialog {

    var listener: OnReadClickListener? = null

    /**
     * The !! throws NullPointerException on a null context before any view is built.
     */
    constructor(context: Activity?, noticeContent: String, downloadUrl: String) : super(context!!) {
        initView(noticeContent, downloadUrl)
    }

    private fun initView(noticeContent: String, downloadUrl: String) {
        val view =
                LayoutInflater.from(context).inflate(R.layout.dialog_notice_layout, null)
        val tv_notice_content = view.findViewById<TextView>(R.id.tv_notice_content)
        val tv_notice_url = view.findViewById<TextView>(R.id.tv_notice_url)
        tv_notice_content.text = noticeContent
        tv_notice_url.text = context.resources.getString(R.string.ClientDownload) + "\n" + downloadUrl
        // Only the content view gets a movement method, so only link spans in it respond to taps.
        tv_notice_content.movementMethod = LinkMovementMethod.getInstance();
        val tv_sure = view.findViewById<TextView>(R.id.tv_sure)
        tv_sure.setOnClickListener {
            // With no listener set the tap does nothing, and the dialog does not dismiss itself
            // here.
            listener?.onReadClick()
        }
        setContentView(view)
    }


    fun setOnReadClickListener(listener: OnReadClickListener) {
        this.listener = listener
    }

    interface OnReadClickListener {
        fun onReadClick()
    }

}
