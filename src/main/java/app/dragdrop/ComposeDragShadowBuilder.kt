/*
 * Turns a Compose drawing block into a platform drag shadow, sized in whole pixels from a Compose
 * Size and held at its center, by drawing the block through a fresh CanvasDrawScope that wraps the
 * platform canvas.
 */
package app.dragdrop

import android.graphics.Canvas
import android.graphics.Point
import android.view.View
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class ComposeDragShadowBuilder(
    private val density: Density,
    private val size: Size,
    private val drawBlock: DrawScope.() -> Unit
) : View.DragShadowBuilder() {
    override fun onProvideShadowMetrics(outShadowSize: Point, outShadowTouchPoint: Point) {
        // Going to Dp and back through roundToPx rounds each side to whole pixels: at density 2, a
        // width of 100.4 becomes 50.2 dp, then 100 px.
        outShadowSize.set(
            density.run { size.width.toDp().roundToPx() },
            density.run { size.height.toDp().roundToPx() }
        )
        // The touch point is the center, so a 100 by 60 shadow is held at (50, 30).
        outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2)
    }

    override fun onDrawShadow(canvas: Canvas) {
        // Draw into a new scope set up for this canvas, then put the scope's previous parameters back
        val scope = CanvasDrawScope()
        val oldDensity = scope.drawContext.density
        val oldLayoutDirection = scope.drawContext.layoutDirection
        val oldCanvas = scope.drawContext.canvas
        val size = scope.drawContext.size
        val composeCanvas = androidx.compose.ui.graphics.Canvas(canvas)
        scope.drawContext.density = density
        scope.drawContext.layoutDirection = LayoutDirection.Ltr
        scope.drawContext.canvas = composeCanvas
        // The local size above hides this property, so the shadow size is read through this.
        scope.drawContext.size = this.size

        // Saving and restoring keeps the block's transforms and clips off the platform canvas.
        composeCanvas.save()
        drawBlock.invoke(scope)
        composeCanvas.restore()
        scope.drawContext.density = oldDensity
        scope.drawContext.layoutDirection = oldLayoutDirection
        scope.drawContext.canvas = oldCanvas
        scope.drawContext.size = size
    }
}
