/*
 * Uses one container view as an activity's whole content and shows the subclass's initial fragment
 * into it through FragmentHost.
 */
package com.github.dravedor.utils.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import com.cynolin.laifufm.R

/**
 * 单 Fragment Activity
 *
 * - 容器使用 R.id.container
 * - 子类实现 createInitialFragment() 初始化首个页面
 */
abstract class SingleFragmentActivity : BaseActivity(), FragmentHost {

    override val containerId = R.id.container

    override val hostFragmentManager: FragmentManager
        get() = supportFragmentManager

    abstract fun createInitialFragment(): Fragment

    final override fun initView() {
    }

    open fun setupContainer(): View = FragmentContainerView(this).apply {
        id = containerId
        setContentView(this)
        // After recreation the manager already holds the restored fragments, so the initial
        // fragment is added only on a fresh start, which avoids a duplicate.
        if (hostFragmentManager.fragments.isEmpty()) {
            showFragment(createInitialFragment())
        }
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContainer()
    }
}
