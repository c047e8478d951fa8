package com.galdalio.clash.act

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan

/** A link span drawn in the accent colour without underline. */
abstract class MyClickableSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.color = Color.parseColor("#FF991A")
        ds.isUnderlineText = false
    }
}
