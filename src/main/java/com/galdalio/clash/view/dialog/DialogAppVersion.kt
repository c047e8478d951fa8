/*
 * Builds a version prompt that shows the notice text. When the sure button is tapped, it reveals
 * an indeterminate progress row and hands that row's text and bar to the listener, which drives
 * the download. When isForce is true the cancel button is hidden, so none of the dialog's own
 * controls can close it.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.galdalio.clash.R

/**
 * @description ：app版本弹窗
 */
class DialogAppVersion(
    context: Activity?,
    noticeContent: String,
    downloadUrl: String,
    isForce: Boolean,
    listener: OnClickListener?
) : RxDialog(context!!) {

    private fun initView(
        noticeContent: String,
        downloadUrl: String,
        isForce: Boolean,
        listener: OnClickListener?
    ) {
        // Back presses and outside touches cannot close it; only the cancel button dismisses.
        setCancelable(false)
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_app_version_layout, null)
        val tv_notice_content = inflate.findViewById<TextView>(R.id.tv_notice_content)
        val tv_notice_url = inflate.findViewById<TextView>(R.id.tv_notice_url)
        val tv_cancel = inflate.findViewById<TextView>(R.id.tv_cancel)
        val down_pb_ll = inflate.findViewById<LinearLayout>(R.id.down_pb_ll)
        val pb_down = inflate.findViewById<ProgressBar>(R.id.pb_down)
        val tv_down = inflate.findViewById<TextView>(R.id.tv_down)
        tv_notice_content.text = noticeContent
        if (isForce) {
            tv_cancel.visibility = android.view.View.GONE
        }
        // Lets link spans inside the notice text respond to taps.
        tv_notice_content.movementMethod = LinkMovementMethod.getInstance()

        // The dialog stays open here; updating the progress and closing are left to the listener.
        inflate.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            down_pb_ll.visibility = android.view.View.VISIBLE
            pb_down.isIndeterminate = true
            listener?.ok(tv_down!!, pb_down!!)
        }
        tv_cancel.setOnClickListener {
            listener?.cancel()
            dismiss()
        }

        setContentView(inflate)
        setFullScreenWidth()
    }

    interface OnClickListener {
        fun ok(tv_down: TextView, pb_down: ProgressBar)
        fun cancel()
    }

    init {
        initView(noticeContent, downloadUrl, isForce, listener)
    }
}
