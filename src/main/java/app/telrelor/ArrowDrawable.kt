/*
 * Draws a filled rounded rectangle with a small triangle on its top or bottom edge, filled with
 * the accent color of the current activity. draw() first takes the triangle's height out of the
 * bounds to get the body. It then asks computeArrowX for the triangle's horizontal centre, builds
 * the triangle path and paints both shapes with one shared Paint. Because the Paint is shared,
 * setAlpha and setColorFilter change the body and the triangle together.
 */
package app.telrelor

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getActivityColor
import com.github.dravedor.utils.ui.BaseActivity
import app.res.AppColors

class ArrowDrawable(private val pointsUp: Boolean, private val startOffset: Int?, private val endOffset: Int?) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = BaseActivity.currentActivity().getActivityColor(AppColors.accent)
    }
    private val path = Path()
    private val rect = RectF()
    /**
     * Triangle width and height and the corner radius are fixed at 12, 10 and 12 dp, turned into
     * pixels once when the drawable is created.
     */
    private var arrowWidth = asFloat(dpToPx(12))
    private var arrowHeight = asFloat(dpToPx(10))
    private var radius = asFloat(dpToPx(12))

    /**
     * startOffset, measured from the left edge, wins over endOffset, measured from the right edge;
     * with neither, the bounds' centre is used.
     */
    private fun computeArrowX(): Float {
        val b = bounds
        val minX = b.left + radius + arrowWidth / 2f
        val maxX = b.right - radius - arrowWidth / 2f
        val targetX = when {
            startOffset != null -> (b.left + startOffset).toFloat()
            endOffset != null -> (b.right - endOffset).toFloat()
            else -> b.exactCenterX()
        }
        // The clamp keeps the whole triangle base clear of the rounded corners, so with the
        // defaults the centre is at least 18dp from each side. The bounds must be at least
        // 2·radius + arrowWidth wide (36dp); if they are narrower, minX exceeds maxX and coerceIn
        // throws.
        return targetX.coerceIn(minX, maxX)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        // When pointsUp is true the body keeps the top and gives up an arrowHeight strip at the
        // bottom, otherwise the other way round, so the triangle has exactly that strip to fill.
        rect.set(b.left.toFloat(), b.top + (if (pointsUp) 0f else arrowHeight), b.right.toFloat(), b.bottom - (if (pointsUp) arrowHeight else 0f))
        val arrowX = computeArrowX()
        path.reset()
        if (pointsUp) {
            // The base lies on the body's bottom edge and the tip on the bottom of the bounds, so
            // here the triangle hangs below the body.
            path.moveTo(arrowX - arrowWidth / 2f, rect.bottom); path.lineTo(arrowX, b.bottom.toFloat()); path.lineTo(arrowX + arrowWidth / 2f, rect.bottom)
        } else {
            path.moveTo(arrowX - arrowWidth / 2f, rect.top); path.lineTo(arrowX, b.top.toFloat()); path.lineTo(arrowX + arrowWidth / 2f, rect.top)
        }
        path.close()
        canvas.drawRoundRect(rect, radius, radius, paint)
        canvas.drawPath(path, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
