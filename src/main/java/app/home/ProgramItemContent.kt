/*
 * Composable lazy-list row for one program recommendation: it takes the recommendation at the
 * index, reads its favorite flag, and builds five remembered handlers bound to that recommendation
 * before rendering programItem and a 12 dp spacer. The two icon handlers forward only programId,
 * while click, more-click and favorite use their own wrapper types built from the recommendation
 * and its callbacks.
 */
package app.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynolin.laifufm.util.HomeRecommend

internal class ProgramItemContent(
    private val recommends: List<HomeRecommend>,
    private val favoriteStates: Map<Long, Boolean>,
    private val onRecommendClick: (HomeRecommend) -> Unit,
    private val onRecommendMoreClick: (HomeRecommend) -> Unit,
    private val onFavoriteToggle: (Long, Boolean) -> Unit,
    private val onFirstCallback: (Long) -> Unit,
    private val onSecondCallback: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val recommend = recommends[index]
        // An id with no entry in favoriteStates counts as not favorite, so programItem then
        // receives false.
        val isFavorite = favoriteStates[recommend.programId] ?: false
        val onClick = remember(onRecommendClick, recommend) {
            RecommendClickAction(onRecommendClick, recommend)
        }
        val onMoreClick = remember(onRecommendMoreClick, recommend) {
            RecommendMoreClickAction(onRecommendMoreClick, recommend)
        }
        // The map is a key because the wrapper holds it; a map that no longer equals the previous
        // one rebuilds the handler, so it never keeps an older set of states.
        val onFavorite = remember(favoriteStates, recommend, onFavoriteToggle) {
            FavoriteToggleAction(
                favoriteStates = favoriteStates,
                recommend = recommend,
                onToggle = onFavoriteToggle
            )
        }
        val onFirst = remember(onFirstCallback, recommend) {
            ProgramIdCallbackFirst(onFirstCallback, recommend)
        }
        val onSecond = remember(onSecondCallback, recommend) {
            ProgramIdCallbackSecond(onSecondCallback, recommend)
        }
        programItem(
            recommend = recommend,
            isFavorite = isFavorite,
            onClick = onClick,
            onMoreClick = onMoreClick,
            onFavoriteClick = onFavorite,
            onLeftIconClick = onFirst,
            onRightIconClick = onSecond
        )
        // Adds the 12 dp gap after every row, including the last one.
        Spacer(Modifier.height(12.dp))
    }
}
