/*
 * Builders for vertical, clickable LinearLayouts. One is full width, with a height in dp or wrap
 * content. The other fills its parent and fits system windows unless the app config is fullscreen.
 */
package com.github.dravedor.utils.ui

import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import app.lifecycle.fragment.dpToPx

fun createSizedLinearLayout(ctx: Context, height: Int = WRAP_CONTENT): LinearLayout {
    return LinearLayout(ctx).apply {
        // WRAP_CONTENT passes through unchanged, while any other height is treated as dp, so 48
        // becomes dpToPx(48) pixels.
        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, if (height == WRAP_CONTENT) height else dpToPx(height))
        orientation = LinearLayout.VERTICAL
        isClickable = true
    }
}

fun createLinearLayout(ctx: Context): LinearLayout {
    return LinearLayout(ctx).apply {
        fitsSystemWindows = !BaseActivity.config().fullscreen
        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        orientation = LinearLayout.VERTICAL
        isClickable = true
    }
}
