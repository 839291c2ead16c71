/*
 * Makes text draw either filled or stroked. When the span's text is drawn, a Stroke also copies
 * its width, miter, join, cap and path effect onto the paint.
 */
package app.ui.span

import graphics.PathEffectConverter
import drawstyle.DrawStyle
import drawstyle.Fill
import drawstyle.Stroke
import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

/**
 * Sets the paint style of a text draw
 */
class PaintStyleSpan(
    /**
     * The [DrawStyle] to apply
     */
    val drawStyle: DrawStyle
) : CharacterStyle(), UpdateAppearance {

    override fun updateDrawState(paint: TextPaint?) {
        // A null paint is left alone.
        paint?.run {
            when (drawStyle) {
                Fill -> this.style = Paint.Style.FILL
                is Stroke -> {
                    this.style = Paint.Style.STROKE

                    strokeWidth = drawStyle.width

                    strokeMiter = drawStyle.miter

                    this.strokeJoin = StrokeConverter.toJoin(drawStyle.join)

                    this.strokeCap = StrokeConverter.toCap(drawStyle.cap)

                    // A stroke without a path effect sets null, which removes any effect left on
                    // the paint.
                    this.pathEffect = drawStyle.pathEffect?.let {
                        PathEffectConverter.convert(it)
                    }
                }
            }
        }
    }
}
