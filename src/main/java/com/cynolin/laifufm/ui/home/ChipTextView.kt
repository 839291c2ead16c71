package com.cynolin.laifufm.ui.home

import android.content.Context
import android.graphics.drawable.GradientDrawable
import androidx.appcompat.widget.AppCompatTextView
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.resolveColor
import com.cynolin.laifufm.R

/** A small tag label in a rounded outline, as on the home cards. */
class ChipTextView(context: Context) : AppCompatTextView(context) {
    init {
        textSize = 12f
        setTextColor(context.resolveColor(R.color.accent))
        setPadding(6.dpToPx(), 2.dpToPx(), 6.dpToPx(), 2.dpToPx())
        background = GradientDrawable().apply {
            cornerRadius = 4.dpToPx().asFloat()
            setStroke(1.dpToPx(), context.resolveColor(R.color.accent))
        }
    }
}
