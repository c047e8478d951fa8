/*
 * Shows password masks with bigger dots: getTransformation takes the platform's masked text and
 * wraps it in a view that swaps each small dot for a large one as characters are read.
 */
package com.galdalio.clash.view

import android.text.method.PasswordTransformationMethod
import android.view.View

// 将密码掩码中的小圆点字符替换为大圆点字符
class PasswordTransformationMethodBigDot : PasswordTransformationMethod() {


    override fun getTransformation(source: CharSequence, view: View): CharSequence {
        // The masked text is wrapped, not copied, so the swap happens on each read.
        return PasswordCharSequence(super.getTransformation(source, view))
    }

    private class PasswordCharSequence(private val sequence: CharSequence) : CharSequence {
        val dot = '\u2022'
        val bigDot = '\u25CF'
        override fun get(index: Int): Char {
            // Only the small dot is swapped; other characters pass through, so "a••" reads as
            // "a●●".
            return if (sequence[index] == dot) bigDot else sequence[index]
        }

        /**
         * The swap is one character for one, so the length matches the wrapped text.
         */
        override val length: Int
            get() = sequence.length

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            return sequence.subSequence(startIndex, endIndex)
        }
    }
}
