/*
 * Each field holds the generated id of one drawable; as @JvmField in an object it compiles to a
 * static field that Java callers read directly, without a getter.
 */
package res

import com.cynolin.laifufm.R

/** The app's drawable resources under the names the code uses. */
object Drawables {
    @JvmField val arrowEnd = R.drawable.arrow_end
    @JvmField val iconAlbum = R.drawable.icon_album
    @JvmField val iconCustomHost = R.drawable.icon_custom_host
    @JvmField val iconHistory = R.drawable.icon_history
    @JvmField val iconLaterListen = R.drawable.icon_later_listen
    @JvmField val iconMyRadio = R.drawable.icon_my_radio
    @JvmField val iconMyStar = R.drawable.icon_my_star
    @JvmField val iconSetting = R.drawable.icon_setting
}
