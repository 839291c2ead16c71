package app.res

import com.cynolin.laifufm.R

/** The app's dimen resources under the names the code uses. */
object AppDimens {
    @JvmField val bodyText = R.dimen.body_text
}
