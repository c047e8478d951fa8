/*
 * Every constructor runs initView, so each dialog built on this class is titleless with a
 * transparent window before any content is set.
 */
package com.galdalio.clash.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window

/**
 * Base of the app's dialogs: no title and a transparent window, so the content layout draws its
 * own card.
 */
open class RxDialog : Dialog {

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        initView()
    }

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener) {
        initView()
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    /**
     * 创建对话框，并指定Alpha和Gravity。
     */
    constructor(context: Context?, alpha: Float, gravity: Int) : super(context!!) {
        // initView runs first, then the changed params are written back through window.attributes
        // so they take effect; alpha sets the opacity of the whole window.
        initView()
        window?.let {
            val lp = it.attributes
            lp.alpha = alpha
            lp.gravity = gravity
            it.attributes = lp
        }
    }

    private fun initView() {
        // requestWindowFeature must come before setContentView, which is why it runs in the
        // constructors, before subclasses add content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun setFullScreenWidth() {
        window?.let {
            // Only the width changes; the dialogs here call this after setContentView.
            val lp = it.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes = lp
        }
    }
}
