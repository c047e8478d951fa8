/*
 * Inflates its layout once in the constructor and keeps the message view, so text can be changed
 * before or while the dialog shows.
 */
package com.galdalio.clash.view.dialog

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.galdalio.clash.R

/**
 * Modal loading dialog (layout dialog_shape_loading_view): a spinner and one line of text.
 */
class RxDialogShapeLoading(context: Context) : RxDialog(context) {

    private val loadingText: TextView

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_shape_loading_view, null)
        loadingText = view.findViewById(R.id.tv_dialog_msg)
        setContentView(view)
    }

    fun setMessage(text: CharSequence?) {
        // Same effect as setLoadingText; null clears the text.
        loadingText.text = text
    }

    fun setLoadingText(text: CharSequence?) {
        loadingText.text = text
    }
}
