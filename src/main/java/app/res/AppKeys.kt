package app.res

import com.cynolin.laifufm.R

/** The app's raw resources under the names the code uses. */
object AppKeys {
    @JvmField val finOverlay = R.raw.fin_overlay
    @JvmField val guide_press = R.raw.guide_press
    @JvmField val guide_swipe = R.raw.guide_swipe
    @JvmField val loadingAnimation = R.raw.loading_animation
    @JvmField val loginAnimation = R.raw.login_animation
    @JvmField val playButton = R.raw.play_button
    @JvmField val riveFile = R.raw.rive_file
}
