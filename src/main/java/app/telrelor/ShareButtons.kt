/*
 * Adds share-sheet UI pieces to the dialog and layout classes as extension functions.
 * createShareTarget makes the sheet's header, and addActionButton appends one tappable
 * icon-and-label column to a row, returning the icon view.
 */
package app.telrelor

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.DimenRes
import app.ui.LayoutSpacing
import com.github.dravedor.utils.ui.BaseBottomSheetDialog

/**
 * Passes this sheet and the fixed 分享至 label to DialogCloseButton; the caller attaches the result
 * to its own layout.
 */
internal fun BaseBottomSheetDialog.createShareTarget() =
    DialogCloseButton(this@createShareTarget, "分享至")

/**
 * Each call appends one 56dp-wide column to the receiver, so calling it repeatedly on a horizontal
 * row lays the buttons out left to right in call order.
 */
internal fun LinearLayout.addActionButton(
    iconRes: Int,
    label: String,
    onClick: () -> Unit,
): ImageView {
    val container = LinearLayout(context).apply {
        layoutParams = LinearLayout.LayoutParams(56.dpToPx(), ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    val btn = ImageView(container.context).apply {
        layoutParams = LinearLayout.LayoutParams(48.dpToPx(), 48.dpToPx())
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageResource(iconRes)
        val bg = background as? GradientDrawable ?: GradientDrawable()
        // Mutating gives this view its own drawable state, so the colour and radius set below
        // cannot leak into other views that share the same drawable.
        bg.mutate()
        bg.setColor(resolveColor(context, AppColors.buttonBackground))
        // A radius of 48dp on a 48dp square is more than half the side, which rounds the
        // background into a circle.
        bg.setCornerRadius(asFloat(48.dpToPx()))
        background = bg
    }
    container.addView(btn)
    val tv = TextView(container.context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        setTextSizeRes(DimenRes.labelTextSize).setTextColorRes(AppColors.labelText)
        setPadding(0, LayoutSpacing.small(), 0, 0)
        text = label
    }
    container.addView(tv)
    // The listener sits on the column rather than the icon, so a tap on either the icon or the
    // label runs onClick.
    container.setOnClickListener { onClick.invoke() }
    addView(container)
    return btn
}
