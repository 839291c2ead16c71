package res

import com.cynolin.laifufm.R

/** The app's color resources under the names the code uses. */
object Colors {
    @JvmField val redDot = R.color.red_dot
    @JvmField val sidebarBg = R.color.sidebar_bg
    @JvmField val textHint = R.color.text_hint
    @JvmField val textSecondary = R.color.text_secondary
}
