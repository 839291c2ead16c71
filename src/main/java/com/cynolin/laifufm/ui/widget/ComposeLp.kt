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

    /** False when the content draws its own page background. */
    val useDefaultStyle: Boolean get() = true

    /** ComposeAct shows the global floating player over the content unless this is false. */
    fun isFloatingPlayerShown(): Boolean = true
}
