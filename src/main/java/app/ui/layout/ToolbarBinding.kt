/*
 * Builds the toolbar's views in code; a local row helper creates each row, constrains it, adds it
 * to root and returns it, so all three rows are already children of root when the binding is made.
 */
package app.ui.layout

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID

/**
 * The toolbar's views: three full-height rows in a ConstraintLayout, at the start, in the centre
 * and at the end. Built in code.
 */
class ToolbarBinding private constructor(
    val root: ConstraintLayout,
    val toolbarLeftLl: LinearLayout,
    val toolbarCenterLl: LinearLayout,
    val toolbarRightLl: LinearLayout,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ToolbarBinding {
            val ctx = inflater.context
            val root = ConstraintLayout(ctx)
            fun row(place: ConstraintLayout.LayoutParams.() -> Unit) = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                // A height of 0 with top and bottom tied to the parent stretches each row to the
                // root's height; the width wraps the row's own children.
                layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0).apply {
                    topToTop = PARENT_ID
                    bottomToBottom = PARENT_ID
                    place()
                }
                root.addView(this)
            }
            val left = row { startToStart = PARENT_ID }
            // Tied to both start and end, the center row is centred in the root; nothing links it
            // to the other rows, so wide contents can overlap them.
            val center = row { startToStart = PARENT_ID; endToEnd = PARENT_ID }
            val right = row { endToEnd = PARENT_ID }
            return ToolbarBinding(root, left, center, right)
        }
    }
}
