/*
 * Base fragment that, given a binding and a layout, places the inflated layout in a full-size
 * FrameLayout together with the toolbar. The content is pushed down by the toolbar's height.
 * Without a binding or a layout it falls back to BaseFragment's view.
 */
package com.github.dravedor.utils.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import app.lifecycle.fragment.dpToPx

abstract class FrameFragment(@LayoutRes val layoutId: Int) : BaseFragment(layoutId) {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no binding or no layout resource there is no toolbar to place, so BaseFragment
        // builds the view.
        if (binding == null || layoutId == 0) return super.onCreateView(inflater, container, savedInstanceState)
        return FrameLayout(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            binding!!.addToolbarTo(this)
            val contentView = inflater.inflate(layoutId, container, false)
            addView(contentView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply {
                // toolbarHeight is converted with dpToPx, so the content starts just below the
                // toolbar instead of under it.
                topMargin = dpToPx(binding!!.toolbarHeight)
            })
        }
    }
}
