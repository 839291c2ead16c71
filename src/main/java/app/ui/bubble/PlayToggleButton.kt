package app.ui.bubble

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.lifecycle.fragment.dpToPx
import app.onboarding.MiniExoPlayerController
import app.res.AppDrawables

/**
 * A sound toggle for a mini player, placed at the top end of a FrameLayout: a tap mutes or
 * unmutes the player, and the icon shows the current state.
 */
class PlayToggleButton private constructor() {

    fun addToLayout(layout: ViewGroup, player: MiniExoPlayerController): ImageView {
        var muted = false
        val button = ImageView(layout.context).apply {
            layoutParams = FrameLayout.LayoutParams(56.dpToPx(), 56.dpToPx()).apply {
                gravity = Gravity.TOP or Gravity.END
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(android.R.drawable.ic_lock_silent_mode_off)
        }
        button.setOnClickListener {
            muted = !muted
            player.setMuted(muted)
            button.setImageResource(if (muted) AppDrawables.muteIcon else android.R.drawable.ic_lock_silent_mode_off)
        }
        layout.addView(button)
        return button
    }

    companion object {
        @JvmStatic
        val instance = PlayToggleButton()
    }
}
