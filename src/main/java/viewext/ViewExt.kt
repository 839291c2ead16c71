/*
 * Each extension has the same name as an app.lifecycle.fragment helper and forwards to it. The
 * imports alias those helpers so that a body such as setBold() calls the imported helper and not
 * itself recursively.
 */
package viewext

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.addSpace as addSpaceDp
import app.lifecycle.fragment.dpToPx as dp
import app.lifecycle.fragment.setBold as bold
import app.lifecycle.fragment.setPaddingDp as paddingDp
import app.lifecycle.fragment.setTextLineHeight as lineHeightOf
import app.lifecycle.fragment.setTextSizeRes as sizeOf
import app.lifecycle.fragment.setTextSizeSp as spOf

// The view helpers as the album count-roll debug page (AlbumStatsDebugAct) imports them: the app's
// own helpers of app.lifecycle.fragment; the "Attr" ones take the colour resources of app.res.AppColors.

fun Int.dpToPx(): Int = dp()

/**
 * No density scaling happens here: 8.toFloatPx() is 8f, unlike dpToPx.
 */
fun Int.toFloatPx(): Float = toFloat()

fun LinearLayout.addSpace(spaceDp: Int) {
    addSpaceDp(spaceDp)
}

/**
 * Despite the Attr naming, each of these takes a colour resource id, not a theme attribute.
 */
fun Context.getAttrColor(colorRes: Int): Int = resolveColor(colorRes)

fun View.setBackgroundAttr(colorRes: Int) = setBackgroundColorRes(colorRes)

fun TextView.setTextColorAttr(colorRes: Int) {
    setTextColorRes(colorRes)
}

/**
 * Returns the TextView so that calls can be chained.
 */
fun TextView.setBold(): TextView = bold()

fun View.setPaddingDp(horizontal: Int, vertical: Int) = paddingDp(horizontal, vertical)

fun TextView.setTextLineHeight(lineHeight: Int) = lineHeightOf(lineHeight)

fun TextView.setTextSizeRes(res: Int): TextView = sizeOf(res)

fun TextView.setTextSizeSp(sp: Int): TextView = spOf(sp)
