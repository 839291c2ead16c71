/*
 * Holds string resource ids as static fields. collected is the same id as ValueStrings.collected,
 * so both names give the same text.
 */
package app.res

import com.cynolin.laifufm.R

/** The app's string resources under the names the code uses. */
object Strings {
    @JvmField val album = R.string.album
    @JvmField val collected = R.string.collected
    @JvmField val customHost = R.string.custom_host
    @JvmField val history = R.string.history
    @JvmField val laterListen = R.string.later_listen
    @JvmField val myRadio = R.string.my_radio
    @JvmField val myStar = R.string.my_star
    @JvmField val sectionOne = R.string.section_one
    @JvmField val sectionThree = R.string.section_three
    @JvmField val sectionTwo = R.string.section_two
    @JvmField val setting = R.string.setting
}
