/*
 * Click handler that forwards the bound recommendation, as the whole object, to the given
 * callback.
 */
package app.home

import com.cynolin.laifufm.util.HomeRecommend

internal class HomeRecommendClickSecond(
    private val onClick: (HomeRecommend) -> Unit,
    private val recommend: HomeRecommend
) : () -> Unit {
    override fun invoke() {
        onClick(recommend)
    }
}
