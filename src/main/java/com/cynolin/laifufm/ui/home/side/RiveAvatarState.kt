/*
 * Drives a Rive animation as the avatar. The buddy selects an artboard, and the mode is written as
 * a number into one state-machine input. Switching artboards re-applies the current mode with
 * force, so the new artboard gets the state input. Talking modes also pulse the containing frame
 * through the inherited pulse.
 */
package com.cynolin.laifufm.ui.home.side

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.res.AppRaws
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop
import app.telrelor.HostBuddy
import app.telrelor.HostBuddyPreset
import app.host.disableClipping

/**
 * 基于 RiveAnimationView 封装，只能做简单处理
 */
class RiveAvatarState(
    context: Context,
    name: HostBuddy = HostBuddyPreset.Host1,
    // 目前只支持一个状态机一个输入
    private val stateMachineName: String = "State Machine 1",
    private val actionInputName: String = "State"
) : AvatarStateView() {

    private val riveView = RiveAnimationView(context)

    override val view: View = FrameLayout(context).apply {
        disableClipping()
        addView(
            riveView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        // Draws the animation at 1.9 times the frame size, scaled around the view's default centre
        // pivot.
        riveView.scaleX = 1.9f
        riveView.scaleY = 1.9f
    }

    // 主持人名称
    override var buddy: HostBuddy = name
    override var mode: AvatarMode = AvatarMode.IdleMode

    init {
        // Loads without autoplay. The forced buddy and mode calls below then apply the artboard
        // and the first state, even though the fields already hold those values.
        riveView.setRiveResource(AppRaws.hostAvatar, autoplay = false, fit = Fit.FILL, loop = Loop.LOOP)
        riveView.setTouchPassThrough(true)
        changeBuddy(buddy, true)
        changeAction(mode, true)
    }

    /**
     * 变更角色
     * @param buddyName
     * @param forceUpdate 是否强制更新角色，即使没有变化
     */
    override fun changeBuddy(buddyName: HostBuddy, forceUpdate: Boolean) {
        if (this.buddy != buddyName || forceUpdate) {
            this.buddy = buddyName
            riveView.setArtboardName(buddyName.artboardName)
            // Forced because the new artboard has its own state-machine input, which needs setting
            // even when the mode is unchanged.
            changeAction(mode, true)
        }
    }

    /**
     * 变更动效
     * @param mode
     * @param forceUpdate 是否强制更新动画，即使没有变化
     */
    override fun changeAction(mode: AvatarMode, forceUpdate: Boolean) {
        if (this.mode != mode || forceUpdate) {
            this.mode = mode
            applyMode(mode)
        }
    }

    private fun applyMode(mode: AvatarMode) {
        stopPulse()
        if (mode is AvatarMode.TalkingMode) {
            startPulse(mode)
        }
        // The mode's scale doubles as the state-machine number: 1 for idle, 2 for listening, 3 for
        // talking.
        riveView.setNumberState(stateMachineName, actionInputName, mode.scale)
    }
}
