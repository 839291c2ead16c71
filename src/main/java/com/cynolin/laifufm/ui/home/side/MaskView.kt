/*
 * Paints the mask color over this FrameLayout except for a rounded hole around a chosen view.
 * highlightView rebuilds the shared maskPath from the target's window rectangle and requests a
 * redraw. onDraw then shifts the canvas by maskOffset, clips out that path and fills the rest, and
 * draws nothing while the path is empty.
 */
package com.cynolin.laifufm.ui.home.side

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getContextColor
import app.res.AppColors

class MaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val maskColor = getContextColor(AppColors.mask)

    private val maskPath = Path()

    /**
     * Shifts the hole and the fill together in onDraw; setting it redraws.
     */
    var maskOffset: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    /** 高亮显示指定区域 */
    fun highlightView(
        targetView: View?,
        radiusValue: Int,
        extraRadius: Int = 0
    ): Rect {
        // The path is reset first so that a null target leaves it empty, which onDraw skips, and
        // an empty Rect is returned.
        maskPath.reset()
        if (targetView == null) {
            postInvalidate()
            return Rect()
        }

        val targetRect = getRectInWindow(targetView)
        // If extraRadius converts to 24, a target spanning 100..300 becomes 124..276; top and
        // bottom stay as they were.
        targetRect.left += extraRadius.dpToPx()
        targetRect.right -= extraRadius.dpToPx()
        val rectF = RectF(targetRect)
        maskPath.addRoundRect(
            rectF, radiusValue.dpToPx().asFloat(), radiusValue.dpToPx().asFloat(),
            Path.Direction.CW
        )
        postInvalidate()
        return targetRect
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (maskPath.isEmpty) return

        // 保存当前画布状态
        val checkpoint = canvas.save()

        // 应用水平偏移
        canvas.translate(maskOffset, 0f)

        try {
            // 创建反向镂空路径
            canvas.clipOutPath(maskPath)
            canvas.drawColor(maskColor)
        } finally {
            // 恢复画布状态
            canvas.restoreToCount(checkpoint)
        }
    }

    // 获取视图在窗口中的绝对位置
    fun getRectInWindow(targetView: View): Rect {
        val location = IntArray(2)
        targetView.getLocationInWindow(location)  // 获取相对于窗口的坐标
        return Rect(location[0], location[1], location[0] + targetView.width, location[1] + targetView.height)
    }

    init {
        // ViewGroups skip onDraw by default; this lets the mask paint.
        setWillNotDraw(false)
    }
}
