/*
 * View extensions: one gives a LinearLayout a solid-color divider drawable, and the other turns
 * off child and padding clipping on a ViewGroup.
 */
package app.host

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.asFloat

fun LinearLayout.applyDividerStyle(
	colorRes: Int,
	thicknessDp: Int,
	position: Int = LinearLayout.SHOW_DIVIDER_MIDDLE
) {
	val dividerColor = context.resolveColor(colorRes)
	val divider = GradientDrawable().apply {
		setColor(dividerColor)
		cornerRadius = 0.dpToPx().asFloat()
		// Width and height both use the thickness, so the divider works in either layout
		// orientation.
		setSize(thicknessDp.dpToPx(), thicknessDp.dpToPx())
	}
	dividerDrawable = divider
	showDividers = position
}

fun ViewGroup.disableClipping() {
	clipChildren = false
	clipToPadding = false
}
