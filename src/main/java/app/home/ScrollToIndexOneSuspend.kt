/*
 * Suspending action that animates the pager to page 1, the second page since indices start at
 * zero.
 */
package app.home

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToIndexOneSuspend(
    private val pagerState: PagerState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(1)
    }
}
