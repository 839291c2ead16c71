package app.res

import com.cynolin.laifufm.R

/** The app's style resources under the names the code uses. */
object AppStyles {
    @JvmField val DIALOG = R.style.DIALOG
    @JvmField val alertDialogTheme = R.style.alertDialogTheme
    @JvmField val dialogTheme = R.style.dialogTheme
    @JvmField val dialogThemeA = R.style.dialogThemeA
    @JvmField val dialogThemeB = R.style.dialogThemeB
}
