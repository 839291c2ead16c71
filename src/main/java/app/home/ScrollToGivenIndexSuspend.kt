/*
 * Suspending action that animates the pager to the page index stored at construction, returning
 * once that scroll animation has finished.
 */
package app.home

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToGivenIndexSuspend(
    private val pagerState: PagerState,
    private val index: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(index)
    }
}
