/*
 * Draws one lazy-list row: the program at the given index goes to the host's drawTopHost with the
 * first host's headUrl, or null when hostInfos is empty.
 */
package app.host

import com.cynolin.laifufm.util.HostInfo
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LazyItemContent(
    private val items: List<ProgramItem>,
    private val host: CustomHostFrag,
    private val hostInfos: List<HostInfo>,
    private val onPick: Function1<ProgramItem, Any?>,
    private val onClose: () -> Unit,
) {

    @Composable
    fun LazyItemScope.drawItem(index: Int) {
        val p = items[index]
        // Each row uses the same first entry, whatever the row's index.
        val info = hostInfos.firstOrNull()
        host.drawTopHost(p, info?.headUrl, onPick, onClose)
    }

}
