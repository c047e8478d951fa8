package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.galdalio.clash.R

/**
 * Reward popup (layout sing_up_dialog_view_layout) showing imageRes. Its button reports
 * to the listener, which dismisses the dialog; back and outside taps close it only when
 * cancelable is true.
 */
class SingSuccessViewDialog(
    context: Activity,
    @DrawableRes private val imageRes: Int,
    private val cancelable: Boolean
) : RxDialog(context) {

    private var listener: OnDialogClickListener? = null

    fun showDialog() {
        val view = LayoutInflater.from(context).inflate(R.layout.sing_up_dialog_view_layout, null)
        view.findViewById<ImageView>(R.id.iv_icon).setImageResource(imageRes)
        // The listener is read at click time: callers set it after showDialog.
        view.findViewById<View>(R.id.tv_sure).setOnClickListener {
            // The button does not dismiss; without a listener it does nothing.
            listener?.onCancelClickListener()
        }
        setContentView(view)
        // With cancelable false, neither back nor an outside tap closes the dialog.
        setCancelable(cancelable)
        show()
    }

    fun setOnDialogClickListener(listener: OnDialogClickListener) {
        this.listener = listener
    }

    interface OnDialogClickListener {
        fun onCancelClickListener()
    }
}
