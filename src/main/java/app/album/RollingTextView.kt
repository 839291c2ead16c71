/*
 * Shows an integer and animates changes as rolling, odometer-style digits. animateNumber lays out
 * the final text, makes the real text transparent and runs a linear 0-to-1 animator. On each
 * frame, onDraw paints every digit itself, rolling it from its start value through full turns to
 * its end value. The listeners restore the saved colors when the run ends or is cancelled.
 */
package app.album

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView as BaseTextView
import kotlin.math.max
import kotlin.math.pow

class RollingTextView(context: Context) : BaseTextView(context) {

    /**
     * Both strings are padded to equal length with leading spaces, because onDraw indexes them
     * position by position.
     */
    private var startText: String = ""
    private var endText: String = ""
    /**
     * A value of 1 means idle, and onDraw then draws the text normally.
     */
    private var progress: Float = 1f
    private var textColors: ColorStateList? = null
    private var animator: ValueAnimator? = null

    override fun onDraw(canvas: Canvas) {
        if (progress >= 1f || startText.isEmpty() || endText.isEmpty() || layout == null) {
            super.onDraw(canvas)
            return
        }
        // Still drawn during a run for everything except the text, which is transparent then.
        super.onDraw(canvas)
        canvas.save()
        var top = layout.getLineTop(0) + paddingTop.toFloat()
        var bottom = layout.getLineBottom(0) + paddingTop.toFloat()
        // Clips to the first line, so digits rolling in from above or below stay hidden outside
        // it.
        canvas.clipRect(
            paddingLeft.toFloat(),
            top,
            (width - paddingRight).toFloat(),
            bottom,
        )
        val baseline = layout.getLineBaseline(0) + paddingTop.toFloat()
        val lineHeight = bottom - top
        val color = textColors?.defaultColor ?: currentTextColor
        paint.color = color
        val n = endText.length
        // Digits further left spin through more full turns but settle earlier.
        for (i in 0 until n) {
            // Character code minus '0' gives the digit. A pad space counts as 0, and a position
            // that is blank at both ends is skipped.
            var startDigit = startText[i].code - '0'.code
            var endDigit = endText[i].code - '0'.code
            val x = layout.getPrimaryHorizontal(i) + paddingLeft
            if (startText[i].code == ' '.code && endText[i].code == ' '.code) {
                continue
            }
            if (startText[i].code == ' '.code) {
                startDigit = 0
            }
            if (endText[i].code == ' '.code) {
                endDigit = 0
            }
            // Forward distance mod 10, plus one full turn, plus ten more steps for each place to
            // the right. Example: 3 to 5 in a single digit gives 2 + 10 = 12 steps.
            var displacement = endDigit - startDigit
            if (displacement < 0) {
                displacement += 10
            }
            val digitDelay = n - 1 - i
            displacement += digitDelay * 10 + 10
            // The leftmost digit finishes at half the animation and the rightmost at its end, with
            // the others spread linearly between.
            val digitProgress = if (n <= 1) 1f else {
                (i.toFloat() / (n - 1) * 0.5f + 0.5f)
            }
            val progress = (this.progress / digitProgress).coerceIn(0f, 1f)
            // Quartic ease-out. For the 3-to-5 digit at progress 0.5: 1 - 0.5^4 = 0.9375, times 12
            // = 11.25. Digit (3 + 11) % 10 = 4 is drawn a quarter line up with 5 below it. At
            // progress 1 it reaches 12 and shows 5 with no offset.
            val progressFunction = 1f - (1f - progress).pow(4f)
            val integerProgress = progressFunction * displacement
            val currentInt = integerProgress.toInt()
            val digit = (startDigit + currentInt) % 10
            val nextDigit = (digit + 1) % 10
            val offset = (integerProgress - currentInt) * lineHeight
            canvas.drawText(digit.toString(), x, baseline - offset, paint)
            canvas.drawText(nextDigit.toString(), x, baseline + lineHeight - offset, paint)
        }
        canvas.restore()
    }

    fun animateNumber(from: Int, to: Int, duration: Long) {
        animator?.cancel()
        if (from == to) {
            progress = 1f
            textColors?.let(::setTextColor)
            text = to.toString()
            invalidate()
            return
        }
        val fromStr = from.toString()
        val toStr = to.toString()
        val count = max(fromStr.length, toStr.length)
        startText = fromStr.padStart(count, ' ')
        endText = toStr.padStart(count, ' ')
        // The final text fixes the layout and the character positions that onDraw reads.
        text = endText
        // Captured once and reused, so a later call never saves the transparent color set next.
        textColors = textColors ?: getTextColors()
        setTextColor(Color.TRANSPARENT)
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // Cancel and end both reset progress and restore colors, so the text reappears
                // however the run stops.
                override fun onAnimationCancel(animation: Animator) {
                    progress = 1f
                    textColors?.let(::setTextColor)
                }

                override fun onAnimationEnd(animation: Animator) {
                    progress = 1f
                    textColors?.let(::setTextColor)
                }
            })
            start()
        }
    }

    /**
     * Stops any run and returns to plain drawing; the text keeps the end value of the last
     * animation.
     */
    fun resetAnimation() {
        animator?.cancel()
        animator = null
        progress = 1f
        textColors?.let(::setTextColor)
        invalidate()
    }
}
