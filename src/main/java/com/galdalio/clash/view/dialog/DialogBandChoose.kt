/*
 * Shows a choice between binding by phone or by email and reports the tapped row as a Boolean,
 * true for phone.
 */
package com.galdalio.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.galdalio.clash.R

class DialogBandChoose(context: Activity?) : RxDialog(context!!) {

    init {
        initView()
    }

    /**
     * Must be set through setOnBandClickListener before either row is tapped, or reading this
     * lateinit property throws.
     */
    lateinit var listener: OnBandClickListener

    fun setOnBandClickListener(listener: OnBandClickListener) {
        this.listener = listener
    }

    private fun initView() {
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_band_choose, null)
        val ll_band_phone = inflate.findViewById<LinearLayout>(R.id.ll_band_phone)
        val ll_band_email = inflate.findViewById<LinearLayout>(R.id.ll_band_email)
        ll_band_phone.setOnClickListener {
            listener.onBandClick(true)
        }
        ll_band_email.setOnClickListener {
            listener.onBandClick(false)
        }
        setContentView(inflate)
    }

    interface OnBandClickListener {
        fun onBandClick(isPhone: Boolean)
    }
}
