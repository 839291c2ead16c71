/*
 * Base page Fragment: it passes the optional layout id to the Fragment constructor, which inflates
 * it, then calls setupView from onViewCreated. Subclasses also get navigation, a host context and
 * a view-lifecycle coroutine scope.
 */
package com.github.dravedor.utils.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.HostContext

/**
 * 基础页面 Fragment。
 *
 * **UI 初始化逻辑**：
 * BaseFragment 使用 `setupView()` 方法作为 UI 初始化的入口，在 onViewCreated 中调用。
 */
abstract class BaseFragment(@param:LayoutRes contentLayoutId: Int = 0) : Fragment(contentLayoutId), DelegatingNavigator, HostContext {

    /**
     * Built on first access, so a FragmentNavigator for this fragment exists only once something
     * navigates.
     */
    override val navigator: Navigator by lazy { FragmentNavigator(this) }

    open val binding: ToolbarPage? = null

    abstract fun setupView()

    open val requiredActivity: FragmentActivity get() = requireActivity()

    override val hostContext: Context get() = requireContext()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated, so the view and viewLifecycleOwner (and thus
        // viewLifecycleScope) are available inside setupView.
        setupView()
    }

    /**
     * 获取生命周期感知 Scope。
     */
    val viewLifecycleScope get() = viewLifecycleOwner.lifecycleScope
}
