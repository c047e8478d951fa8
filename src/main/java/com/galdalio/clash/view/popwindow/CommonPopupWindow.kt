/*
 * Wraps a focusable PopupWindow around a layout inflated at construction, and places it with
 * drop-down offsets that LayoutGravity computes from the anchor and popup sizes. Subclasses fill
 * in initView and initEvent, which run once from the constructor after contentView and popupWindow
 * exist.
 */
package com.galdalio.clash.view.popwindow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.annotation.LayoutRes

/**
 * PopupWindow around an inflated layout. Subclasses find their views in initView(), which runs
 * from the constructor; showBasedOnAnchor places it next to an anchor by LayoutGravity flags.
 */
abstract class CommonPopupWindow(context: Context, @LayoutRes layoutRes: Int, width: Int, height: Int) {

    /**
     * JvmField makes this a plain field, so no generated getter clashes with getContentView below.
     */
    @JvmField
    val contentView: View = LayoutInflater.from(context).inflate(layoutRes, null, false)

    /**
     * The fourth argument makes it focusable; with a background drawable and outside touch
     * enabled, a tap outside or back dismisses it.
     */
    val popupWindow: PopupWindow = PopupWindow(contentView, width, height, true).apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
    }

    /**
     * Property initializers run in declaration order before this block, so initView can already
     * use contentView and popupWindow.
     */
    init {
        initView()
        initEvent()
    }

    protected abstract fun initView()

    protected abstract fun initEvent()

    fun getContentView(): View = contentView

    fun showBasedOnAnchor(anchor: View, layoutGravity: LayoutGravity?, xOffset: Int, yOffset: Int) {
        // Null gravity gives offset 0,0, which shows the popup just below the anchor's left edge;
        // the caller's offsets are added on top.
        val offset = (layoutGravity ?: LayoutGravity(0)).getOffset(anchor, popupWindow)
        popupWindow.showAsDropDown(anchor, offset[0] + xOffset, offset[1] + yOffset)
    }

    fun dismiss() {
        popupWindow.dismiss()
    }

    /**
     * Position flags relative to the anchor; showAsDropDown starts just below its left edge.
     */
    class LayoutGravity(private val layoutGravity: Int) {

        companion object {
            const val ALIGN_LEFT = 0x1
            const val ALIGN_ABOVE = 0x2
            const val ALIGN_RIGHT = 0x4
            const val ALIGN_BOTTOM = 0x8
            const val TO_LEFT = 0x10
            const val TO_ABOVE = 0x20
            const val TO_RIGHT = 0x40
            const val TO_BOTTOM = 0x80
            const val CENTER_HORI = 0x100
            const val CENTER_VERT = 0x200
        }

        fun getOffset(anchor: View, window: PopupWindow): IntArray {
            val view = window.contentView
            var winWidth = window.width
            var winHeight = window.height
            // A non-positive size, such as WRAP_CONTENT, is replaced by the content's
            // unconstrained measured size.
            if (winWidth <= 0 || winHeight <= 0) {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                if (winWidth <= 0) winWidth = view.measuredWidth
                if (winHeight <= 0) winHeight = view.measuredHeight
            }
            // Only one horizontal flag may be set: a mix such as ALIGN_LEFT or CENTER_HORI matches
            // no case and gives 0. For anchor width 200 and popup width 100, ALIGN_RIGHT gives
            // 100, CENTER_HORI 50, TO_LEFT -100.
            val x = when (layoutGravity and (ALIGN_LEFT or ALIGN_RIGHT or TO_LEFT or TO_RIGHT or CENTER_HORI)) {
                ALIGN_RIGHT -> anchor.width - winWidth
                TO_LEFT -> -winWidth
                TO_RIGHT -> anchor.width
                CENTER_HORI -> (anchor.width - winWidth) / 2
                else -> 0
            }
            // Same single-flag rule, with y measured from the anchor's bottom: for anchor height
            // 40 and popup height 60, ALIGN_ABOVE gives -40, TO_ABOVE -100, CENTER_VERT -50.
            val y = when (layoutGravity and (ALIGN_ABOVE or ALIGN_BOTTOM or TO_ABOVE or TO_BOTTOM or CENTER_VERT)) {
                ALIGN_ABOVE -> -anchor.height
                ALIGN_BOTTOM -> -winHeight
                TO_ABOVE -> -anchor.height - winHeight
                CENTER_VERT -> -(anchor.height + winHeight) / 2
                else -> 0
            }
            return intArrayOf(x, y)
        }
    }
}
