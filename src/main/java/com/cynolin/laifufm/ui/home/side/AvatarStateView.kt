/*
 * Base class for avatar renderers. Subclasses own the buddy, the mode and the displayed view, and
 * apply mode changes. This class supplies a shared scale pulse that runs on that view and is
 * driven by the mode's audio level.
 */
package com.cynolin.laifufm.ui.home.side

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View
import app.telrelor.HostBuddy

/**
 * 用来定义 角色动效 状态的
 */
abstract class AvatarStateView {
    // 主持人
    abstract val buddy: HostBuddy

    // 当前的动效模式
    abstract val mode: AvatarMode

    // 附加到 容器里面去
    abstract val view: View

    // 手动管理一个缩放效果
    var animator: ObjectAnimator? = null

    /**
     * 变更角色
     * @param buddyName
     * @param forceUpdate 是否强制更新角色，即使没有变化
     */
    abstract fun changeBuddy(buddyName: HostBuddy, forceUpdate: Boolean = false)

    /**
     * 变更动效
     * @param mode
     * @param forceUpdate 是否强制更新动画，即使没有变化
     */
    abstract fun changeAction(mode: AvatarMode, forceUpdate: Boolean = false)

    /**
     * Scales the whole view from 1 to the level's scale and back, 150 ms each way, forever. A new
     * animator replaces the field without cancelling the old one, so callers run stopPulse first.
     */
    fun startPulse(type: AvatarMode) {
        animator = ObjectAnimator.ofPropertyValuesHolder(
            view,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, type.level.scale),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, type.level.scale)
        ).apply {
            duration = 150
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    /**
     * Besides cancelling, resets the scale to 1 so the view does not stay stuck at a mid-pulse
     * size.
     */
    fun stopPulse() {
        animator?.cancel()
        animator = null
        view.scaleX = 1f
        view.scaleY = 1f
    }
}
