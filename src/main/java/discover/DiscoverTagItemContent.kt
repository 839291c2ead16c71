/*
 * Renders one tag from an untyped list as a chip through tagChip, active when its key equals
 * selectedKey; a click sets menuState to false before calling onTagClick.
 */
package discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.cynolin.laifufm.util.DiscoverContentTag

class DiscoverTagItemContent(
    private val tags: List<Any?>,
    private val selectedKey: String,
    private val menuState: MutableState<Boolean>,
    private val onTagClick: (DiscoverContentTag) -> Unit,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        val tag = tags[index] as DiscoverContentTag
        val active = tag.key == selectedKey
        tagChip(tag, active) { menuState.value = false; onTagClick(tag) }
    }
}
