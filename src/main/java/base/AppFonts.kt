package base

import com.cynolin.laifufm.R

/** The app's font resources under the names the code uses. */
object AppFonts {
    @JvmField val fontRegular = R.font.font_regular
}
