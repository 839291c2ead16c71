package app.res

import com.cynolin.laifufm.R

/** The app's drawable resources under the names the code uses. */
object AppImages {
    @JvmField val appLogo = R.drawable.app_logo
}
