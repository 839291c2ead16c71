/*
 * Sets the clone button's label from the host fragment's current pageMeta whenever a PageMeta3
 * value is delivered to invokeMeta.
 */
package app.host

import android.widget.TextView
import com.cynolin.laifufm.util.PageMeta3

class CloneButtonTextUpdater(
    private val cloneButton: TextView,
    private val host: HostEditFragment
) {
    fun invokeMeta(meta: PageMeta3) {
        cloneButton.text = host.pageMeta.cloneButtonText
    }
}
