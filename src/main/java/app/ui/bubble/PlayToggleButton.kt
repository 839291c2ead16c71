package app.ui.bubble

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.lifecycle.fragment.dpToPx
import app.onboarding.MiniExoPlayerController
import app.res.AppDrawables

/**
 * The sound toggle of a mini player: a 56dp button at the top start of a frame; a tap mutes or
 * unmutes the player, and the icon shows which.
 */
class PlayToggleButton private constructor() {
    companion object {
        @JvmField
        val instance = PlayToggleButton()
    }

    fun addToLayout(container: ViewGroup, player: MiniExoPlayerController) {
        val button = ImageView(container.context)
        button.layoutParams = FrameLayout.LayoutParams(56.dpToPx(), 56.dpToPx(), Gravity.START or Gravity.TOP)
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        var muted = false
        button.setImageResource(AppDrawables.playingIcon)
        button.setOnClickListener {
            muted = !muted
            player.setMuted(muted)
            button.setImageResource(if (muted) AppDrawables.muteIcon else AppDrawables.playingIcon)
        }
        container.addView(button)
    }
}
