package res

import com.cynolin.laifufm.R

/** The app's dimen resources under the names the code uses. */
object Dimens {
    @JvmField val textSizeItem = R.dimen.text_size_item
    @JvmField val textSizeSection = R.dimen.text_size_section
    @JvmField val textSizeSmall = R.dimen.text_size_small
}
