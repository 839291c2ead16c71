package com.github.dravedor.utils.ui

import android.content.Context
import androidx.core.content.res.ResourcesCompat
import app.lifecycle.fragment.findActivity
import app.theme.ThemeProvider
import app.ui.layout.ToolbarBinding

/**
 * Base dialog page whose back view, built with the themed icon,
 * goes back when clicked: it pops a pushed page, or finishes the hosting activity.
 */
abstract class ThemedDialog(context: Context, themeRes: Int)
    : ToolbarPage(context, themeRes) {

    /**
     * The colours are resolved once, at construction, from the context theme.
     */
    val themeColors = ResourcesCompat.getColor(
        context.resources, ThemeProvider.palette.styleRes(), context.theme,
    )

    /**
     * Final, so subclasses add content through setupContent, which runs after back is set.
     */
    final override fun bindToolbar(binding: ToolbarBinding) {
        val dialogView = createContentView(binding, themeColors, false)
        back = dialogView
        // The activity is found from the view's context; if there is none, the click does nothing.
        back.setOnClickListener { it.context.findActivity()?.onBackPressedDispatcher?.onBackPressed() }
        setupContent(binding)
    }

    abstract fun setupContent(container: ToolbarBinding)
}
