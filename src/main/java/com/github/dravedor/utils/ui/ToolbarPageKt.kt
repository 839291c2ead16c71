package com.github.dravedor.utils.ui

import android.view.ViewGroup
import android.widget.TextView
import android.view.View
import app.lifecycle.fragment.dpToPx
import app.theme.ThemeProvider
import app.ui.layout.ToolbarBinding

/**
 * toolbarHeight is in dp and is converted here. The width matches the parent.
 */
fun ToolbarPage.addToolbarTo(vg: ViewGroup) = apply {
    // A page kept on the back stack makes a new view when it shows again; its toolbar leaves the old one.
    (toolbar.parent as? ViewGroup)?.removeView(toolbar)
    vg.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight.dpToPx())
}

fun TextView.limitWidth() {
    this.maxWidth = 230.dpToPx()
}

/**
 * Adds the theme's back icon, tinted with [tint], to the left or right row and returns it.
 */
fun ToolbarPage.createContentView(binding: ToolbarBinding, tint: Int, right: Boolean): View =
    binding.addIconRes(ThemeProvider.sizes.backIcon, right).apply { setColorFilter(tint) }
