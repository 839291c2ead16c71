package com.cynolin.laifufm.ui.widget

import androidx.compose.runtime.Composable
import com.github.dravedor.utils.ext.LaunchParams

/**
 * Compose 启动参数基类
 */
interface ComposeLp : LaunchParams {

    /**
     * Compose 内容
     */
    @Composable
    fun CreateComposeView()

    /**
     * 默认返回 true
     */
    fun needNavBarPadding(): Boolean {
        // Implementations return false to drop the navigation bar padding.
        return true
    }

    /**
     * 默认返回 true
     */
    fun isSwipeEnabled(): Boolean {
        // Return false to turn off swiping.
        return true
    }

    /** Whether the host wraps the content in the default page style. */
    val useDefaultStyle: Boolean
        get() = true

    /** Whether ComposeAct shows the global floating player over the content. */
    fun isFloatingPlayerShown(): Boolean = true
}
