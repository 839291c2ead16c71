package appkit

import com.cynolin.laifufm.R

/** The app's dimen resources under the names the code uses. */
object UiDimens {
    @JvmField val textGap = R.dimen.text_gap
}
