/*
 * Builds a dialog from a layout holding a title and several tappable options, and turns each tap
 * into a fixed code string passed to onPayTypeCheckedListener. Every constructor ends in initView,
 * so all lateinit views exist once construction returns. The title starts blank and hidden until
 * setTitle is called with non-blank text. Callers must assign the listener before any option can
 * be tapped.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galdalio.clash.R

open class DialogPayTypeChoose : RxDialog {
    /**
     * Exposed to callers read-only; the private setters leave initView as the sole writer.
     */
    lateinit var rg_pay_type: LinearLayout
        private set
    lateinit var titleView: TextView
        private set
    lateinit var rb_alipay: View
        private set
    lateinit var rb_alipay_app: View
        private set
    lateinit var rb_wxpay: View
        private set
    lateinit var rb_typay: View
        private set
    /**
     * Never assigned by the dialog itself; a tap before a caller sets it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onPayTypeCheckedListener: OnPayTypeCheckedListener

    /**
     * Still empty when initView runs, so the title view always starts hidden.
     */
    private var title: String = ""

    /**
     * Forwards to the matching RxDialog constructor and then builds the views; !! throws
     * NullPointerException on a null context.
     */
    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(
            context: Context?,
            cancelable: Boolean,
            cancelListener: DialogInterface.OnCancelListener?
    ) : super(context!!, cancelable, cancelListener) {

        initView()
    }

    constructor(context: Context?) : super(context!!) {

        initView()
    }

    constructor(context: Activity?) : super(context!!) {

        initView()
    }

    constructor(context: Context?, alpha: Float, gravity: Int) : super(context, alpha, gravity) {

        initView()
    }

    private fun initView() {
        // Inflated without a parent; setContentView below attaches it to the dialog.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pay_type_choose, null)
        titleView = view.findViewById(R.id.tv_title)
        rg_pay_type = view.findViewById(R.id.rg_pay_type)
        rb_alipay = view.findViewById(R.id.rb_alipay)
        rb_typay = view.findViewById(R.id.rb_typay)
        rb_alipay_app = view.findViewById(R.id.rb_alipay_app)
        rb_wxpay = view.findViewById(R.id.rb_wxpay)
        if (title.isBlank()) {
            titleView.visibility = View.GONE
        }
        setContentView(view)
        // Each option reports one fixed string, for example a tap on rb_wxpay calls
        // onPayTypeChecked("2").
        rb_alipay_app.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("6")
        }
        rb_alipay.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("1")
        }
        rb_wxpay.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("2")
        }
        rb_typay.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("7")
        }
        val iv_bilai_zfb = view.findViewById<ImageView>(R.id.iv_bilai_zfb)
        iv_bilai_zfb.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("8")
        }
        val iv_bilai_wx = view.findViewById<ImageView>(R.id.iv_bilai_wx)
        iv_bilai_wx.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("9")
        }
        val iv_bilai_jd = view.findViewById<ImageView>(R.id.iv_bilai_jd)
        iv_bilai_jd.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("8")
        }
        val ll_bilai_url = view.findViewById<LinearLayout>(R.id.ll_bilai_url)
        ll_bilai_url.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("11")
        }
    }

    /**
     * Blank or whitespace-only input such as "  " hides the title, and anything else shows it with
     * that text. Works at any time after construction, because titleView is assigned in initView.
     */
    fun setTitle(titleStr: String) {
        title = titleStr
        if (title.isBlank()) {
            titleView.visibility = View.GONE
            return
        }
        titleView.visibility = View.VISIBLE
        titleView.text = title
    }

    /**
     * Gets the code string of the tapped option; the dialog stays open after the call unless the
     * implementation closes it.
     */
    interface OnPayTypeCheckedListener {
        fun onPayTypeChecked(payType: String)
    }
}
