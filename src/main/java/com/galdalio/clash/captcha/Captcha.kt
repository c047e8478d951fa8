package com.galdalio.clash.captcha

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.galdalio.clash.R
import kotlin.math.abs
import kotlin.random.Random

/**
 * Slider puzzle: a block cut from the picture (attribute src, or a drawn pattern) has to be slid
 * into its gap with the seek bar. The listener's answers are shown below the bar; after
 * max_fail_count misses the bar is locked.
 */
class Captcha @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val maxFailCount: Int
    private val puzzle: PuzzleView
    private val seekBar = SeekBar(context)
    private val tipView = TextView(context)
    private var listener: CaptchaListener? = null
    private var failCount = 0
    private var startTime = 0L

    init {
        orientation = VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.Captcha)
        maxFailCount = a.getInt(R.styleable.Captcha_max_fail_count, 3)
        val blockSize = a.getDimensionPixelSize(R.styleable.Captcha_blockSize, dp(50))
        val src = a.getDrawable(R.styleable.Captcha_src)
        a.recycle()
        puzzle = PuzzleView(context, src, blockSize)
        seekBar.max = 1000
        tipView.gravity = Gravity.CENTER
        addView(puzzle, LayoutParams(LayoutParams.MATCH_PARENT, dp(160)))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(tipView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                puzzle.fraction = progress / seekBar.max.toFloat()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (startTime == 0L) startTime = SystemClock.uptimeMillis()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                verify()
            }
        })
    }

    fun setCaptchaListener(listener: CaptchaListener) {
        this.listener = listener
    }

    private fun verify() {
        if (puzzle.isFitted()) {
            seekBar.isEnabled = false
            tipView.text = listener?.onAccess(SystemClock.uptimeMillis() - startTime)
            return
        }
        failCount++
        if (failCount >= maxFailCount) {
            seekBar.isEnabled = false
            tipView.text = listener?.onMaxFailed()
        } else {
            tipView.text = listener?.onFailed(failCount)
            startTime = 0L
            seekBar.progress = 0
            puzzle.newGap()
        }
    }

    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    interface CaptchaListener {
        /** Solved after time ms; returns the text to show. */
        fun onAccess(time: Long): String

        /** Missed for the failedCount-th time; returns the text to show. */
        fun onFailed(failedCount: Int): String

        /** Missed max_fail_count times; returns the text to show. */
        fun onMaxFailed(): String
    }

    private class PuzzleView(context: Context, private val src: Drawable?, private val blockSize: Int) :
        View(context) {

        private var picture: Bitmap? = null
        private var gapX = 0
        private var gapY = 0
        private val gapPaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }
        private val borderPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }

        var fraction = 0f
            set(value) {
                field = value
                invalidate()
            }

        private val blockX get() = (fraction * (width - blockSize)).toInt()

        /** Within a tenth of the block size of the gap counts as fitted. */
        fun isFitted() = abs(blockX - gapX) <= blockSize / 10

        fun newGap() {
            if (width <= 2 * blockSize || height <= blockSize) return
            gapX = Random.nextInt(blockSize, width - blockSize)
            gapY = Random.nextInt(0, height - blockSize)
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            if (w <= 0 || h <= 0) return
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            if (src != null) {
                src.setBounds(0, 0, w, h)
                src.draw(canvas)
            } else {
                val paint = Paint()
                paint.shader = LinearGradient(
                    0f, 0f, w.toFloat(), h.toFloat(),
                    Color.rgb(Random.nextInt(256), 120, 200), Color.rgb(40, Random.nextInt(256), 90),
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
                paint.shader = null
                repeat(12) {
                    paint.color = Color.argb(120, Random.nextInt(256), Random.nextInt(256), Random.nextInt(256))
                    canvas.drawCircle(
                        Random.nextInt(w).toFloat(), Random.nextInt(h).toFloat(),
                        (blockSize / 4 + Random.nextInt(blockSize)).toFloat(), paint
                    )
                }
            }
            picture = bitmap
            newGap()
        }

        override fun onDraw(canvas: Canvas) {
            val bitmap = picture ?: return
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            val gap = Rect(gapX, gapY, gapX + blockSize, gapY + blockSize)
            canvas.drawRect(gap, gapPaint)
            val block = Rect(blockX, gapY, blockX + blockSize, gapY + blockSize)
            canvas.drawBitmap(bitmap, gap, block, null)
            canvas.drawRect(block, borderPaint)
        }
    }
}
