/*
 * Wraps a host as a HostBuddy with an empty artboard name.
 */
package app.telrelor

import com.cynolin.laifufm.util.HostInPlay

data class HostBuddyItem(
    val host: HostInPlay
) : HostBuddy {

    override val artboardName: String = ""

    override fun toString(): String = "BuddyNameCustom(host=$host)"
}
