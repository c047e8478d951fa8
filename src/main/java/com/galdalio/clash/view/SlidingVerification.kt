package com.galdalio.clash.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Slide-to-verify bar: only a drag that starts on the thumb moves it, so a tap on the track
 * cannot jump to the end. The caller checks the end position and snaps it back.
 */
class SlidingVerification @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.seekBarStyle
) : AppCompatSeekBar(context, attrs, defStyleAttr) {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // Without a thumb, no drag can start.
            val bounds = thumb?.bounds ?: return false
            // Thumb bounds are relative to the padded track, so padding is added and thumbOffset
            // removed to get view x.
            val left = bounds.left + paddingLeft - thumbOffset
            val right = left + bounds.width()
            // Refusing DOWN makes the view skip the rest of the gesture, including the moves.
            if (event.x < left || event.x > right) {
                return false
            }
        }
        return super.onTouchEvent(event)
    }
}
