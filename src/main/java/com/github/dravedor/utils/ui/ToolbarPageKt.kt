package com.github.dravedor.utils.ui

import android.view.ViewGroup
import android.widget.TextView
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setViewSize

/**
 * toolbarHeight is in dp and is converted here. The width matches the parent.
 */
fun ToolbarPage.addToolbarTo(vg: ViewGroup) = apply {
    vg.addView(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight.dpToPx())
}

fun TextView.limitWidth() {
    this.setViewSize(size = 230.dpToPx())
}
