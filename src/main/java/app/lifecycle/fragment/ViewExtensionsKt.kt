/*
 * Kotlin extensions that position, size and fill Android views, and convert dp values and resource
 * ids into pixels, colours, drawables and strings. Every dp-based helper goes through dpToPx,
 * which scales by the density read from appContext and adds 0.5 before truncating. The add*
 * builders create a child view, give it LinearLayout params, append it to the receiver and return
 * it. Many setters return their receiver so calls can be chained. setupPagerTransformer combines
 * padding, disabled clipping and a composite transformer so that neighbouring ViewPager2 pages
 * show beside the current one.
 */
package app.lifecycle.fragment

import app.theme.ThemeProvider
import com.github.dravedor.utils.ui.BaseActivity
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.absoluteValue

public fun TextView.centerTextGravity(): TextView {
  gravity = Gravity.CENTER
  return this
}

public fun LinearLayout.LayoutParams.centerLayoutParamsHorizontal(): LinearLayout.LayoutParams {
  gravity = Gravity.CENTER_HORIZONTAL
  return this
}

public fun LinearLayout.centerLayoutHorizontal(): LinearLayout {
  gravity = Gravity.CENTER_HORIZONTAL
  return this
}

public fun TextView.centerTextHorizontal(): TextView {
  gravity = Gravity.CENTER_HORIZONTAL
  return this
}

public fun LinearLayout.centerLayoutVertical(): LinearLayout {
  gravity = Gravity.CENTER_VERTICAL
  return this
}

public fun TextView.centerTextVertical(): TextView {
  gravity = Gravity.CENTER_VERTICAL
  return this
}

public fun TextView.isTextBlank(): Boolean = text.isNullOrBlank()

/**
 * A null event yields false; both the main Enter key and the numeric-keypad Enter key count.
 */
public fun KeyEvent?.isEnterKey(): Boolean =
  this != null && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)

public fun WebView.loadHtml(html: String, baseURL: String? = null) {
  loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null)
}

/**
 * Does nothing and yields null when there is no ViewGroup parent.
 */
public fun View.removeFromParent(): Unit? = parentViewGroup?.removeView(this)

public fun TextView.setTextLineHeight(lineHeight: Int) {
  val textView = this
  // Compares the font's own line spacing in pixels with the target converted from dp, and adds the
  // difference as extra spacing, which may be negative. For example, at density 2 a lineHeight of
  // 20 gives 40 px, and a 36 px metric yields 4 px extra. When the two values match, the existing
  // spacing stays.
  textView.paint.getFontMetricsInt(null).let { metricLineHeight ->
    if (lineHeight.dpToPx() != metricLineHeight) {
      val spacingNeeded = lineHeight.dpToPx() - metricLineHeight
      textView.setLineSpacing(spacingNeeded.toFloat(), 1f)
    }
  }
}

public fun EditText.setOnDoneAction(imeOptions: Int, done: (text: CharSequence) -> Unit) {
  this.imeOptions = imeOptions
  setOnEditorActionListener { v, actionId, event ->
    if ((actionId == imeOptions || event.isEnterKey())) {
      val text = v.text.toString().trim()
      if (text.isNotEmpty()) {
        done(text)
        return@setOnEditorActionListener true
      }
    }
    false
  }
}

public fun View.setPaddingDp(horizontal: Int, vertical: Int) {
  setPadding(horizontal.dpToPx(), vertical.dpToPx(), horizontal.dpToPx(), vertical.dpToPx())
}

public fun View.setHorizontalPaddingDp(horizontal: Int) {
  setPadding(horizontal.dpToPx(), paddingTop, horizontal.dpToPx(), paddingBottom)
}

public fun EditText.setTextAndMoveCursorToEnd(text: CharSequence) {
  setText(text)
  setSelection(this.text.length) // to the end
}

public fun TextView.setSingleLineEllipsis(
  ellipsize: TextUtils.TruncateAt = TextUtils.TruncateAt.END,
  maxEms: Int? = null,
  maxWidth: Int? = null,
) {
  setSingleLine()
  this.ellipsize = ellipsize
  maxEms?.let { this.maxEms = it }
  maxWidth?.let { this.maxWidth = it }
  // Selection is what lets a MARQUEE ellipsize scroll; the optional limits apply only when they
  // are non-null.
  isSelected = true
}

public fun View.vibrate(durationMs: Long, amplitude: Int? = null) {
  val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
  } else {
    @Suppress("DEPRECATION")
    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
  }
  // Without vibration hardware nothing happens. The duration is raised to at least 50 ms, and a
  // null amplitude uses the system default.
  if (vibrator.hasVibrator()) {
    vibrator.vibrate(
      VibrationEffect.createOneShot(
        durationMs.coerceAtLeast(50L),
        amplitude ?: VibrationEffect.DEFAULT_AMPLITUDE
      )
    )
  }
}

public fun View.vibrateShort() {
  vibrate(100L)
}

public fun Float.dpToPxFloat(): Int = (this * getDensity() + 0.5f).toInt()

/**
 * Example: 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, which truncates to 26 px.
 */
public fun Int.dpToPx(): Int = (this * getDensity() + 0.5f).toInt()

/**
 * Each default reads the current compound drawable at index left 0, top 1, right 2, bottom 3, so
 * only the sides passed in change.
 */
public fun TextView.setDrawables(
  left: Drawable? = compoundDrawables[0],
  top: Drawable? = compoundDrawables[1],
  right: Drawable? = compoundDrawables[2],
  bottom: Drawable? = compoundDrawables[3],
) {
  setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
}

public fun ViewPager2.setupPagerTransformer(
  pageSpacingDp: Int,
  pagePaddingDp: Int,
  parentId: View? = this.parentViewGroup,
  minScale: Float = 0.8f
) {
  recyclerView.clipChildren = false
  recyclerView.clipToPadding = false
    var parent: ViewGroup? = this
    // Turns off clipping from the pager upward until it reaches the root view or parentId's own
    // parent. With the default parentId, the pager and its parent change, and the grandparent
    // stops the loop.
    while (parent != null && parent != rootView && parent != parentId?.parentViewGroup) {
    parent.clipChildren = false
    parent.clipToPadding = false
    parent = parent.parentViewGroup
  }
  // Five offscreen pages keep the neighbours laid out. Padding of spacing plus padding dp on both
  // sides leaves room for them to show at the edges.
  offscreenPageLimit = 5
  setHorizontalPaddingDp(pageSpacingDp + pagePaddingDp)

  recyclerView.overScrollMode = View.OVER_SCROLL_NEVER

  // Set up PageTransformer
  val transformer: CompositePageTransformer = CompositePageTransformer()
  transformer.addTransformer(MarginPageTransformer(pageSpacingDp.dpToPx()))
  transformer.addTransformer { page, position ->
    val absPosition = position.absoluteValue
    // The height scale is 1 at position 0 and minScale at position ±1. With the default, 0.5 gives
    // 0.8 + 0.5 × 0.2 = 0.9.
    page.scaleY = minScale + (1f - absPosition) * (1f - minScale)
  }
  setPageTransformer(transformer)
}

public fun LinearLayout.addDivider(horizontal: Boolean = true, margin: Int = 0, lineDp: Float = 1f): View = View(context).apply {
  // A horizontal divider spans the width with lineDp thickness and side margins. A vertical one
  // spans the height with top and bottom margins. Its colour comes from the current theme.
  layoutParams = if (horizontal) {
    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineDp.dpToPxFloat())
      .apply { setMargins(margin.dpToPx(), 0, margin.dpToPx(), 0) }
  } else {
    LinearLayout.LayoutParams(lineDp.dpToPxFloat(), ViewGroup.LayoutParams.MATCH_PARENT)
      .apply { setMargins(0, margin.dpToPx(), 0, margin.dpToPx()) }
  }
  setBackgroundColor(ThemeProvider.current().dividerColor())
  this@addDivider.addView(this)
}

public fun LinearLayout.addWeightedSpace(): Space = Space(context).apply {
  // Zero size with weight 1 lets the space take the leftover room along the layout's orientation.
  layoutParams = LinearLayout.LayoutParams(0, 0).apply {
    weight = 1f
  }
  this@addWeightedSpace.addView(this)
}

public fun LinearLayout.addSpace(spaceDp: Int, vertical: Boolean = true): Space = Space(context).apply {
  layoutParams = if (vertical) {
    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceDp.dpToPx())
  } else {
    LinearLayout.LayoutParams(spaceDp.dpToPx(), ViewGroup.LayoutParams.MATCH_PARENT)
  }
  this@addSpace.addView(this)
}

public fun TextView.setBold(): TextView {
  setTypeface(getTypeface(), Typeface.BOLD)
  return this
}

public fun TextView.setTextSizeRes(@DimenRes sizeRes: Int): TextView {
  // getDimension already yields pixels, hence the PX unit.
  setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimensionValue(context, sizeRes))
  return this
}

public fun TextView.setTextSizeSp(sizeSp: Int): TextView {
  setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp.spValue())
  return this
}

/**
 * Resolved against the theme of BaseActivity.currentActivity().
 */
public fun Int.getColorRes(): Int = BaseActivity.currentActivity().getColor(this)

public fun Activity.getActivityColor(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

public fun View.getContextColor(@ColorRes colorRes: Int): Int = context.resolveColor(colorRes)

/**
 * Density comes from appContext, not from any view's own context.
 */
public fun getDensity(): Float = appContext.resources.displayMetrics.density

public fun getDimensionValue(context: Context, @DimenRes dimenRes: Int): Float = context.resources.getDimension(dimenRes)

public fun View.getDrawableFrom(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(context, res)

public fun Fragment.getFragmentDrawable(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(requireContext(), res)

/**
 * ORing with 0xFF000000 forces alpha to 255, so 0x00123456 becomes 0xFF123456.
 */
public fun Int.withOpaqueAlpha(): Int = this or 0xFF000000.toInt()

public val View.parentViewGroup: ViewGroup?
  get() = parent as? ViewGroup

public val View.windowRect: Rect
  get() {
    // Offsets are relative to the window. Before layout, width and height are zero, which gives an
    // empty rect.
    val location: IntArray = intArrayOf(0, 0).also { getLocationInWindow(it) }
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
  }

/**
 * Takes the pager's first child as its RecyclerView; any other child type makes the cast throw.
 */
public val ViewPager2.recyclerView: RecyclerView
  get() = getChildAt(0) as RecyclerView

public val @receiver:StringRes Int.appString: String
  get() {
    val appContext: Context = BaseActivity.currentActivity()
    return appContext.getString(this)
  }

public fun View.viewString(@StringRes res: Int): String = context.getString(res)
