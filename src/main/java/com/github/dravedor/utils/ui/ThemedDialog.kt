package com.github.dravedor.utils.ui

import android.content.Context
import config.ThemeProvider
import dsl.ContentBuilder
import helpers.findActivity
import helpers.finishActivity
import z3.g_2

/**
 * Base dialog page whose back view, built with the themed icon,
 * finishes the hosting activity when clicked.
 */
abstract class ThemedDialog(context: Context, themeRes: Int)
    : ToolbarPage(context, themeRes) {

    /**
     * The colours are resolved once, at construction, from the context theme.
     */
    val themeColors = g_2.b(
        context.resources, ThemeProvider.palette.styleRes(), context.theme,
    )

    /**
     * Final, so subclasses add content through setupContent, which runs after back is set.
     */
    final override fun ContentBuilder.setupDialog() {
        val dialogView = createContentView(this, themeColors, false)
        back = dialogView
        // The activity is found from the view's context; if there is none, the click does nothing.
        back.setOnClickListener { it.context.findActivity()?.finishActivity() }
        setupContent(this)
    }

    abstract fun setupContent(container: ContentBuilder)
}
