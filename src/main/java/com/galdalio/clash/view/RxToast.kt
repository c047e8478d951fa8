/*
 * Builds every toast on the application context, so callers need no Activity; custom and showToast
 * share currentToast, so a new toast cancels the one still showing.
 */
package com.galdalio.clash.view

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.galdalio.clash.R
import com.galdalio.clash.util.CommonUtils

/**
 * Coloured toasts (layout toast_layout) shown with the application context. Callers are on the
 * main thread.
 */
object RxToast {
    /**
     * Colours are ARGB with alpha 0xFF; the literals exceed Int.MAX_VALUE, so toInt keeps their
     * bits as a negative Int.
     */
    @ColorInt
    private const val ERROR_COLOR = 0xFFD50000.toInt()
    @ColorInt
    private const val INFO_COLOR = 0xFF3F51B5.toInt()
    @ColorInt
    private const val SUCCESS_COLOR = 0xFF388E3C.toInt()
    @ColorInt
    private const val WARNING_COLOR = 0xFFFFA900.toInt()

    private var currentToast: Toast? = null
    /**
     * Time of the last press that armed the exit prompt; 0 means none yet.
     */
    private var lastBackTime = 0L

    fun error(msg: String) = error(msg, Toast.LENGTH_SHORT)

    fun error(msg: String, duration: Int) =
        custom(msg, R.drawable.ic_clear_white_48dp, ERROR_COLOR, duration)

    fun success(msg: String) = success(msg, Toast.LENGTH_SHORT)

    fun success(msg: String, duration: Int) =
        custom(msg, R.drawable.ic_check_white_48dp, SUCCESS_COLOR, duration)

    fun info(msg: String) = custom(msg, R.drawable.ic_info_outline_white_48dp, INFO_COLOR, Toast.LENGTH_SHORT)

    fun warning(msg: String) =
        custom(msg, R.drawable.ic_error_outline_white_48dp, WARNING_COLOR, Toast.LENGTH_SHORT)

    /** A plain system toast. */
    fun showToast(msg: String) {
        currentToast?.cancel()
        currentToast = Toast.makeText(CommonUtils.getApp(), msg, Toast.LENGTH_SHORT).also { it.show() }
    }

    /** True when called again within 2 s; otherwise remembers the time and shows msg. */
    fun doubleClickExit(msg: String): Boolean {
        val now = System.currentTimeMillis()
        // A second call within 2000 ms returns true without resetting the time: at t=0 it shows
        // msg and returns false, at t=1500 it returns true.
        if (now - lastBackTime < 2000) {
            return true
        }
        lastBackTime = now
        // An empty msg still arms the timer, only without a toast.
        if (msg.isNotEmpty()) {
            showToast(msg)
        }
        return false
    }

    private fun custom(msg: String, @DrawableRes icon: Int, @ColorInt color: Int, duration: Int) {
        val app = CommonUtils.getApp()
        // Inflated with no parent, so the root's layout_* attributes are dropped and the toast
        // sizes the view itself.
        val layout = LayoutInflater.from(app).inflate(R.layout.toast_layout, null)
        layout.findViewById<ImageView>(R.id.toast_icon).setImageResource(icon)
        layout.findViewById<TextView>(R.id.toast_text).text = msg
        layout.findViewById<View>(R.id.toast_root).background = GradientDrawable().apply {
            setColor(color)
            // Corner radius is 8 dp in pixels, e.g. 22 px at density 2.75.
            cornerRadius = 8 * app.resources.displayMetrics.density
        }
        currentToast?.cancel()
        currentToast = Toast(app).apply {
            @Suppress("DEPRECATION")
            view = layout
            this.duration = duration
            show()
        }
    }
}
