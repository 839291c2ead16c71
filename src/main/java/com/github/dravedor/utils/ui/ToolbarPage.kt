/*
 * Builds a themed toolbar on first use and lets a subclass fill it through bindToolbar with icons,
 * texts and a title. The helper extensions append views to the binding's left, right or center
 * rows, so the order of calls is the order on screen within a row. The accent, text and title
 * colors are resolved once from the theme when the page is constructed.
 */
package com.github.dravedor.utils.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updatePadding
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.styleText
import app.lifecycle.fragment.viewString
import app.theme.ThemeProvider
import app.ui.layout.ToolbarBinding

abstract class ToolbarPage(context: Context, open val toolbarHeight: Int) {
    /**
     * Converted to pixels at construction, and used through layoutId as the width of each icon
     * that is added.
     */
    val iconWidth = 35.dpToPx()
    val accentColor = context.resolveColor(ThemeProvider.colors.accent)
    val textColor = context.resolveColor(ThemeProvider.text.color)
    val titleColor = context.resolveColor(ThemeProvider.text.titleColor)
    open val contentPadding: Int = 15.dpToPx()

    /** Width of the icons addIcon adds; 35dp unless a page sets its own. */
    open val layoutId: Int get() = iconWidth

    /**
     * Set by addTitle; titleView casts it to TextView and throws if it is read before addTitle
     * runs.
     */
    lateinit var title: View
    lateinit var back: View

    abstract fun bindToolbar(binding: ToolbarBinding)

    /**
     * Lazy, so subclass overrides of contentPadding and bindToolbar see initialized subclass state
     * instead of running inside this constructor; the toolbar is built once, on first access.
     */
    val toolbar: ConstraintLayout by lazy {
        ToolbarBinding.inflate(LayoutInflater.from(context)).apply {
            toolbarLeftLl.updatePadding(left = contentPadding)
            toolbarRightLl.updatePadding(right = contentPadding)
            // Fills its parent here; addToolbarTo replaces these params with full width and a
            // fixed height.
            root.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Runs after the padding is set, so subclasses add their views to rows that are
            // already padded.
            bindToolbar(this)
        }.root
    }
    val titleView get() = title as TextView

    fun ToolbarBinding.addIcon(drawable: Drawable?, right: Boolean) = ImageView(root.context).apply {
        layoutParams = LinearLayout.LayoutParams(layoutId, ViewGroup.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setImageDrawable(drawable)
        (if (right) toolbarRightLl else toolbarLeftLl).addView(this)
    }

    fun ToolbarBinding.addIconRes(res: Int, right: Boolean) = root.getDrawableFrom(res).let { addIcon(it, right) }

    fun ToolbarBinding.addText(text: CharSequence, right: Boolean, accent: Boolean) = TextView(root.context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        gravity = Gravity.CENTER
        styleText(if (accent) accentColor else textColor).setTextSizeRes(ThemeProvider.text.size)
        setText(text)
        (if (right) toolbarRightLl else toolbarLeftLl).addView(this)
    }

    fun ToolbarBinding.addTextRes(textRes: Int, right: Boolean, accent: Boolean) = root.viewString(textRes).let { addText(it, right, accent) }

    fun ToolbarBinding.addTitle(text: CharSequence, center: Boolean, accent: Boolean) = TextView(root.context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        gravity = Gravity.CENTER
        // limitWidth caps the title at 230dp wide.
        limitWidth()
        styleText(if (accent) accentColor else titleColor).setTextSizeRes(ThemeProvider.text.titleSize)
        setText(text)
        // Each call replaces title, so titleView refers to the last title added.
        title = this
        (if (center) toolbarCenterLl else toolbarLeftLl).addView(this)
    }
}
