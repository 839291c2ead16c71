package app.ui.bubble

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setDrawables
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.DimenRes

/**
 * A popup menu under an anchor view: rows are added by the builder block of [showPopup], each row
 * runs its action on tap; the rows themselves call [dismiss] when they are done.
 */
class ActionMenu(private val anchor: View) {
    /** Extra vertical offset of the popup from the anchor's bottom, in dp. */
    var offsetY = 0
    val itemWidth = 160.dpToPx()
    val itemHeight = 48.dpToPx()

    /** The rows' parent; builders may add their own rows to it. */
    val container = LinearLayout(anchor.context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 4.dpToPx(), 0, 4.dpToPx())
        background = GradientDrawable().apply {
            setColor(context.resolveColor(AppColors.popupBackground))
            cornerRadius = 12.dpToPx().toFloat()
        }
    }

    private var window: PopupWindow? = null

    /** Adds a row with [label] and [icon]; [onClick] gets the row's TextView. */
    fun addItem(@StringRes label: Int, @DrawableRes icon: Int, onClick: (TextView) -> Unit): TextView =
        TextView(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(itemWidth, itemHeight)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(16.dpToPx(), 0, 16.dpToPx(), 0)
            compoundDrawablePadding = 8.dpToPx()
            setTextSizeRes(DimenRes.textSize).setTextColorRes(AppColors.textPrimary)
            setText(label)
            setDrawables(left = getDrawableFrom(icon))
            setOnClickListener { onClick(this) }
            container.addView(this)
        }

    fun dismiss() {
        window?.dismiss()
        window = null
    }

    internal fun show() {
        window = PopupWindow(container, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = 6.dpToPx().toFloat()
            setOnDismissListener { window = null }
            showAsDropDown(anchor, 0, offsetY.dpToPx())
        }
    }
}

/** Builds an [ActionMenu] with [build] and shows it under this view. */
fun View.showPopup(build: ActionMenu.() -> Unit): ActionMenu = ActionMenu(this).apply {
    build()
    show()
}

/** Java-style entry to [showPopup]. */
object AnchoredPopup {
    @JvmStatic
    fun showPopup(anchor: View, build: ActionMenu.() -> Unit): ActionMenu = anchor.showPopup(build)
}
