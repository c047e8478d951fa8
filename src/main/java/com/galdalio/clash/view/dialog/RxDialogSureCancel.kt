package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galdalio.clash.R

/**
 * Confirm dialog (layout dialog_sure_false). Until a listener is set, either button just
 * cancels; a set listener replaces that, so the caller closes the dialog itself.
 */
class RxDialogSureCancel(context: Activity?) : RxDialog(context!!) {

    private val contentView: TextView
    private val sureView: TextView
    private val cancelView: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sure_false, null)
        contentView = view.findViewById(R.id.tv_content)
        sureView = view.findViewById(R.id.tv_sure)
        cancelView = view.findViewById(R.id.tv_cancel)
        // The default click cancels, which also runs any OnCancelListener.
        sureView.setOnClickListener { cancel() }
        cancelView.setOnClickListener { cancel() }
        setContentView(view)
        setFullScreenWidth()
    }

    fun setContent(content: String) {
        contentView.text = content
    }

    fun setSureListener(listener: View.OnClickListener) {
        // Replaces the default cancel, so this button no longer closes the dialog on its own.
        sureView.setOnClickListener(listener)
    }

    fun setCancelListener(listener: View.OnClickListener) {
        cancelView.setOnClickListener(listener)
    }
}
