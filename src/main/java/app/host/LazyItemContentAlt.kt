/*
 * Draws one lazy-list row by passing the indexed program, the head URL of the first host (null if
 * there are none) and both callbacks to drawTopHost.
 */
package app.host

import com.cynolin.laifufm.util.HostInfo
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class LazyItemContentAlt(
    private val items: List<ProgramItem>,
    private val host: CustomHostFrag,
    private val hostInfos: List<HostInfo>,
    private val onPick: Function1<ProgramItem, Any?>,
    private val onClose: () -> Unit,
) {

    @Composable
    fun LazyItemScope.drawItem(index: Int) {
        val p = items[index]
        // hostInfos.firstOrNull() avoids an exception when the list is empty; every row shares
        // this entry.
        val info = hostInfos.firstOrNull()
        host.drawTopHost(p, info?.headUrl, onPick, onClose)
    }

}
