/*
 * Suspending action that animates the pager to page 2, the third page when counting from zero.
 */
package app.home

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToIndexTwoSuspend(
    private val pagerState: PagerState
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        pagerState.animateScrollToPage(2)
    }
}
