/*
 * Provides LinearLayout extension builders for the settings pages. addSection creates a rounded
 * card column with inset dividers between its children, runs the caller's block to fill it, then
 * attaches and returns it. Each row builder adds a 56 dp high row to its receiver. addClickableRow
 * makes a text row with an optional leading icon and a trailing arrow. addSlotRow puts a label
 * next to caller-built content. addNavRow shows a label that can be highlighted in the accent
 * color with a tinted chevron.
 */
package app.settings

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.centerTextVertical
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setDrawables
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes

object LayoutBuilder {

    /**
     * Called on the parent, so the card is added to the receiver; the block runs with the new card
     * as its receiver.
     */
    fun LinearLayout.addSection(
        sideMarginDp: Int = 16,
        dividerInsetDp: Int = 32,
        topMarginDp: Int = 0,
        block: LinearLayout.() -> Unit,
    ): LinearLayout {
        val sec = LinearLayout(context)
        sec.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            // Only side and top margins are set, with bottom 0, so spacing below a card comes from
            // the caller, such as addSpace.
            setMargins(dpToPx(sideMarginDp), dpToPx(topMarginDp), dpToPx(sideMarginDp), 0)
        }
        sec.orientation = LinearLayout.VERTICAL
        val dividerColor = getColorRes(AppColors.divider)
        val divider = GradientDrawable()
        divider.setColor(dividerColor)
        divider.cornerRadius = dpToPx(0).asFloat()
        // Height is 2 raw pixels, not converted from dp; the vertical LinearLayout uses this
        // intrinsic height and stretches the width.
        divider.setSize(0, 2)
        // The divider starts after the card's 20 dp padding plus the inset. With defaults, the
        // line begins 20 + 32 = 52 dp from the card's left edge.
        sec.dividerDrawable = InsetDrawable(divider, dpToPx(dividerInsetDp), 0, 0, 0)
        // Dividers appear only between children, so a card with a single row shows none.
        sec.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        sec.setHorizontalPaddingDp(20)
        // Rounded card background, reusing an existing GradientDrawable if there is one
        val cardColor = sec.context.resolveColor(AppColors.cardBackground)
        val current = sec.background
        val card = if (current is GradientDrawable) current else GradientDrawable()
        // Mutating keeps color and radius changes on this drawable from affecting others that
        // share its constant state.
        card.mutate()
        card.setColor(cardColor)
        card.cornerRadius = dpToPx(16).asFloat()
        sec.background = card
        // Children are added to the card before it is attached to the receiver.
        sec.block()
        addView(sec)
        return sec
    }

    fun LinearLayout.addClickableRow(
        labelRes: Int,
        startIconRes: Int?,
        onClick: () -> Unit,
    ) {
        // The whole row is one TextView, so the label, icons and click target all cover the full
        // 56 dp row.
        TextView(context).apply {
            layoutParams =
                LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(56))
            centerTextVertical()
            setTextSizeRes(DimenRes.body).setBold()
            setText(labelRes)
            compoundDrawablePadding = dpToPx(8)
            // The right arrow is always set; a null startIconRes leaves the left slot empty.
            setDrawables(
                left = startIconRes?.let { getDrawableFrom(it) },
                right = getDrawableFrom(AppDrawables.arrowIcon)
            )
            this.setOnClickListener { onClick() }
        }.let(::addView)
    }

    /**
     * Adds a horizontal row holding the label, then calls content with that row as receiver so the
     * caller can append views after the label.
     */
    fun LinearLayout.addSlotRow(labelRes: Int,startIconRes: Int?,content: LinearLayout.() -> Unit) {
        LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(56))
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                setTextSizeRes(DimenRes.body).setBold()
                setText(labelRes)
                compoundDrawablePadding = dpToPx(8)
                setDrawables(left = startIconRes?.let { getDrawableFrom(it) })
            }.let(::addView)
            content()
        }.let(::addView)
    }

    fun LinearLayout.addNavRow(
        labelRes: Int,
        highlighted: Boolean,
        onClick: () -> Unit,
    ) {
        // The whole row is the click target, not just the label.
        LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(56))
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            setHorizontalPaddingDp(16)
            TextView(context).apply {
                layoutParams =
                    LinearLayout.LayoutParams(0, WRAP_CONTENT).apply {
                        weight = 1f
                    }
                setTextSizeRes(DimenRes.body).setBold()
                setText(labelRes)
                if (highlighted) {
                    setTextColor(getColorRes(AppColors.accent))
                }
            }.let(::addView)
            // Only highlighted rows get the chevron, tinted in the same accent color as their
            // label; other rows keep the default text color and show no icon.
            if (highlighted) {
                ImageView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24))
                    setImageResource(AppDrawables.chevronIcon)
                    setColorFilter(getColorRes(AppColors.accent))
                }.let(::addView)
            }
            this.setOnClickListener { onClick() }
        }.let(::addView)
    }
}
