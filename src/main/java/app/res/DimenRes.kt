/*
 * Holds dimen resource ids as static fields, so Java and Kotlin callers refer to sizes by these
 * names instead of through R. Each value is a resource id, not a size in pixels, and must be
 * resolved through a Context or a helper such as setTextSizeRes before use.
 */
package app.res

import com.cynolin.laifufm.R

/** The app's dimen resources under the names the code uses. */
object DimenRes {
    /**
     * Both this and textSmall point at R.dimen.text_small. bodyText here is also the same id as
     * AppDimens.bodyText.
     */
    @JvmField val TEXT_SMALL = R.dimen.text_small
    @JvmField val TextBody = R.dimen.text_body
    @JvmField val TitleCardLarge = R.dimen.title_card_large
    @JvmField val badgeTextSize = R.dimen.badge_text_size
    @JvmField val body = R.dimen.body
    @JvmField val bodySize = R.dimen.body_size
    @JvmField val bodyText = R.dimen.body_text
    @JvmField val bodyTextSize = R.dimen.body_text_size
    @JvmField val buttonTextSize = R.dimen.button_text_size
    @JvmField val caption = R.dimen.caption
    @JvmField val guestTextSize = R.dimen.guest_text_size
    @JvmField val h11 = R.dimen.h11
    @JvmField val h12 = R.dimen.h12
    @JvmField val h13 = R.dimen.h13
    @JvmField val inputTextSize = R.dimen.input_text_size
    @JvmField val labelTextSize = R.dimen.label_text_size
    @JvmField val logoutTextSize = R.dimen.logout_text_size
    @JvmField val smallTextSize = R.dimen.small_text_size
    @JvmField val speakBtnTextSize = R.dimen.speak_btn_text_size
    @JvmField val textSize = R.dimen.text_size
    @JvmField val textSizeBody = R.dimen.text_size_body
    @JvmField val textSizeInput = R.dimen.text_size_input
    @JvmField val textSizeLarge = R.dimen.text_size_large
    @JvmField val textSizeMedium = R.dimen.text_size_medium
    @JvmField val textSizeNormal = R.dimen.text_size_normal
    @JvmField val textSizeSmall = R.dimen.text_size_small
    @JvmField val textSmall = R.dimen.text_small
    @JvmField val titleSize = R.dimen.title_size
    @JvmField val titleTextSize = R.dimen.title_text_size
}
