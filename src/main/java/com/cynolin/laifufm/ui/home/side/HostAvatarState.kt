/*
 * Drives a custom host avatar image wrapped in a FrameLayout, and that frame is the exposed view,
 * so the inherited pulse scales the whole frame. changeBuddy loads the host's head picture.
 * changeAction switches the avatar between idle, listening and talking looks. Both methods skip
 * the work when the value is unchanged, unless they are forced.
 */
package com.cynolin.laifufm.ui.home.side

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.telrelor.HostBuddy
import app.telrelor.HostBuddyDefaults
import app.telrelor.HostBuddyItem
import app.ui.UiFactory.loadPicture
import com.cynolin.laifufm.ui.custom.CustomHostAvatarView

/**
 * 基于自定义主持人头像的动效封装，只能做简单处理
 */
class HostAvatarState(
    context: Context,
    private val faded: Boolean
) : AvatarStateView() {

    private val avatarView = CustomHostAvatarView(context)

    override val view: View = FrameLayout(context).apply {
        addView(
            avatarView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
    }

    override var buddy: HostBuddy = HostBuddyDefaults

    override var mode: AvatarMode = AvatarMode.IdleMode

    init {
        avatarView.scaleType = ImageView.ScaleType.CENTER_CROP
        // Forced because mode already holds IdleMode here, and the equality check would otherwise
        // skip the first apply.
        changeAction(mode, true)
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

    /**
     * 变更角色
     * @param buddyName
     * @param forceUpdate 是否强制更新角色，即使没有变化
     */
    override fun changeBuddy(buddyName: HostBuddy, forceUpdate: Boolean) {
        if (this.buddy != buddyName || forceUpdate) {
            // Precondition: the buddy passed in must be a HostBuddyItem, or this cast throws
            // before any state changes.
            val item = buddyName as HostBuddyItem
            this.buddy = buddyName
            avatarView.loadPicture(item.host.headUrl)
        }
    }

    fun applyMode(mode: AvatarMode) {
        // Stops any frame pulse left from a previous talking mode before the new look is applied.
        stopPulse()
        when (mode) {
            is AvatarMode.IdleMode -> {
                // Passes 0.7 to the idle state when the avatar is built as faded, otherwise 1.
                avatarView.setDefaultState(if (faded) 0.7f else 1f)
            }
            is AvatarMode.ListeningMode -> {
                avatarView.startPulse()
            }
            is AvatarMode.TalkingMode -> {
                // Talking uses the level scale twice, for example 1.065 for NORMAL: once for the
                // avatar's talking state and once as the peak of the frame pulse.
                avatarView.setTalkingState(mode.level.scale)
                startPulse(mode)
            }
        }
    }
}
