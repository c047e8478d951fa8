/*
 * Keeps a marquee-ellipsized text scrolling: TextView runs its marquee only for focused or
 * selected views, and this view always reports focus.
 */
package com.galdalio.clash.util

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Single-line TextView whose marquee runs without real focus. */
open class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    override fun isFocused(): Boolean = true
}
