/*
 * Supplies the per-index item lambda for a lazy list of recommends. Each row's favorite flag comes
 * from favoriteStates and is false when the id is missing. Every click callback closes over that
 * row's recommend.
 */
package app.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynolin.laifufm.util.HomeRecommend

/**
 * The index must lie within recommends, because the lambda indexes the list directly. The favorite
 * toggle looks up the map again when clicked instead of reusing the isFav computed during
 * composition.
 */
class RecommendItemContent(
    private val recommends: List<HomeRecommend>,
    private val favoriteStates: Map<Long, Boolean>,
    private val onClickFirst: (HomeRecommend) -> Unit,
    private val onClickSecond: (HomeRecommend) -> Unit,
    private val onFavoriteToggle: (programId: Long, isFavorite: Boolean) -> Unit,
    private val onProgramIdClickFirst: (HomeRecommend) -> Unit,
    private val onProgramIdClickSecond: (HomeRecommend) -> Unit
) {
    // Item content for the lazy list: one program row followed by a 12dp spacer
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val r = recommends[index]
        val isFav = favoriteStates[r.programId] ?: false

        ProgramItem(
            r,
            isFav,
            { onClickFirst(r) },
            { onClickSecond(r) },
            { onFavoriteToggle(r.programId, favoriteStates[r.programId] ?: false) },
            { onProgramIdClickFirst(r) },
            { onProgramIdClickSecond(r) }
        )
        Spacer(Modifier.height(12.dp))
    }
}
