/*
 * Sets the invite button's label from the host fragment's current pageMeta whenever a PageMeta3
 * value is delivered to invokeMeta.
 */
package app.host

import android.widget.TextView
import com.cynolin.laifufm.util.PageMeta3

class InviteButtonTextUpdater(
    private val inviteButton: TextView,
    private val host: HostEditFragment
) {
    fun invokeMeta(meta: PageMeta3) {
        inviteButton.text = host.pageMeta.inviteButtonText
    }
}
