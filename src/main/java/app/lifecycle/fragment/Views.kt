package app.lifecycle.fragment

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

fun TextView.setTextColorRes(@ColorRes colorRes: Int): TextView {
    setTextColor(context.resolveColor(colorRes))
    return this
}

/** Sets an already resolved colour. */
fun TextView.styleText(color: Int): TextView {
    setTextColor(color)
    return this
}

fun View.setBackgroundColorRes(@ColorRes colorRes: Int) {
    setBackgroundColor(context.resolveColor(colorRes))
}

fun Fragment.setPageBackground(@ColorRes colorRes: Int) {
    requireView().setBackgroundColorRes(colorRes)
}

/** Rounds the view's background to [radiusDp], reusing a GradientDrawable background. */
fun View.roundCorners(radiusDp: Int) {
    val drawable = (background as? GradientDrawable) ?: GradientDrawable()
    drawable.mutate()
    drawable.cornerRadius = radiusDp.dpToPx().asFloat()
    background = drawable
    clipToOutline = true
}

fun centerLayoutParamsHorizontal(lp: LinearLayout.LayoutParams): LinearLayout.LayoutParams = lp.centerLayoutParamsHorizontal()

/**
 * Calls [onInsets] with the insets of [typeMask] each time they change; [consume] tells whether
 * the children still see them.
 */
fun View.listenInsets(consume: Boolean, typeMask: Int, onInsets: (Insets) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        onInsets(insets.getInsets(typeMask))
        if (consume) WindowInsetsCompat.CONSUMED else insets
    }
    ViewCompat.requestApplyInsets(this)
}

/**
 * Hands the system bar insets to [onInsets] each time they change; by default the view takes them
 * as padding. [consume] tells whether the children still see them.
 */
fun View.applyWindowInsets(
    consume: Boolean = false,
    onInsets: (Insets) -> Unit = { setPadding(it.left, it.top, it.right, it.bottom) },
) = listenInsets(consume, WindowInsetsCompat.Type.systemBars(), onInsets)

/** Light system bars carry dark icons. */
fun WindowInsetsControllerCompat.setLightBars(light: Boolean) {
    isAppearanceLightStatusBars = light
    isAppearanceLightNavigationBars = light
}

/** Hides the soft keyboard shown for this view's window. */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/** Plain one-line input whose enter key is "done". */
fun EditText.setupEditText() {
    isSingleLine = true
    imeOptions = EditorInfo.IME_ACTION_DONE
}

/** Tints the text cursor with [colorRes]; 0 drops the cursor drawable, so it is drawn in the text colour. */
fun EditText.setCursorTint(@ColorRes colorRes: Int) {
    if (android.os.Build.VERSION.SDK_INT < 29) return
    textCursorDrawable = if (colorRes == 0) null else textCursorDrawable?.mutate()?.apply { setTint(context.resolveColor(colorRes)) }
}

/** A 1dp stroke in the colour of [colorRes]. */
fun GradientDrawable.strokeRes(@ColorRes colorRes: Int) = setStroke(1.dpToPx(), colorRes.getColorRes())

/** A RecyclerView holder over a view binding, whose root is the item view. */
open class BindingViewHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

/** A RecyclerView holder over a plain item view. */
open class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

/** Gives the drawable its intrinsic bounds, so it draws at its own size when drawn by hand. */
fun Drawable?.sized(): Drawable? = this?.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }

/** Turns off the dividers a LinearLayout draws between its children; other layouts draw none. */
fun android.view.ViewGroup.clearDividers() {
    (this as? LinearLayout)?.showDividers = LinearLayout.SHOW_DIVIDER_NONE
}

/** A rounded-square background in the colour of [colorRes], with corners of [radiusDp]. */
fun View.applyWeChatSquareBackground(@ColorRes colorRes: Int, radiusDp: Int) {
    background = GradientDrawable().apply {
        setColor(context.resolveColor(colorRes))
        cornerRadius = radiusDp.dpToPx().asFloat()
    }
}

/** A short grow-and-back bounce, to acknowledge a tap. */
fun View.pulse() {
    animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).withEndAction {
        animate().scaleX(1f).scaleY(1f).setDuration(100)
    }
}
