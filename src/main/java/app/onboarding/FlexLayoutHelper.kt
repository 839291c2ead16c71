/*
 * Builds the chip-style option lists used by onboarding steps. createFlexLayout makes a wrapping
 * row container and attaches it to a parent, and addLabel fills it with padded text chips.
 * applyChipStyle switches a chip between its selected and unselected look, and addLabel applies
 * the unselected look first, so callers only restyle on selection.
 */
package app.onboarding

import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.strokeRes
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.DimenRes
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent

object FlexLayoutHelper {
    fun createFlexLayout(parent: LinearLayout, width: Int, height: Int): FlexboxLayout {
        return FlexboxLayout(parent.context).apply {
            // Items flow left to right and wrap onto new lines, packed to the start on both axes.
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            alignItems = AlignItems.FLEX_START
            justifyContent = JustifyContent.FLEX_START

            // A transparent drawable used only as spacing: its width sets the gap between chips in
            // a row and its height the gap between wrapped lines.
            val gradientDrawable = GradientDrawable().apply {
                setColor(0)
                cornerRadius = asFloat(dpToPx(0))
                setSize(width, height)
            }
            setDividerDrawable(gradientDrawable)
            // Gaps go only between items, never before the first or after the last.
            setShowDivider(FlexboxLayout.SHOW_DIVIDER_MIDDLE)

            // The container is attached before it is returned, so callers must not add it to a
            // parent again.
            parent.addView(this)
        }
    }

    fun addLabel(parent: FlexboxLayout, label: String): TextView {
        return TextView(parent.context).apply {
            layoutParams = FlexboxLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8))
            applyChipStyle(false)
            setTextSizeRes(DimenRes.labelTextSize)
            setText(label)
            parent.addView(this)
        }
    }

    /**
     * Restyles a chip in place and can be called again on every selection change. It reuses an
     * existing GradientDrawable background so the stroke and radius settings carry over, and
     * mutate() keeps the change from leaking into other views that share the drawable's state. A
     * 24dp radius gives the pill shape.
     */
    fun TextView.applyChipStyle(selected: Boolean) {
        if (selected) {
            setTextColorRes(AppColors.chipTextSelected).apply {
                val color = context.resolveColor(AppColors.chipBackgroundSelected)
                background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                    mutate()
                    setColor(color)
                    cornerRadius = asFloat(dpToPx(24))
                    strokeRes(AppColors.chipStrokeSelected)
                }
            }
        } else {
            setTextColorRes(AppColors.chipText).apply {
                background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                    mutate()
                    // Unselected chips have a transparent fill, so only the stroke outlines them.
                    setColor(0)
                    cornerRadius = asFloat(dpToPx(24))
                    strokeRes(AppColors.chipStroke)
                }
            }
        }
    }
}
