/*
 * Adapts the more-click callback into a no-argument action that hands it the bound recommend.
 */
package app.home

import com.cynolin.laifufm.util.HomeRecommend
import kotlin.jvm.functions.Function0

class RecommendMoreClickAction(
    private val onClickMore: (HomeRecommend) -> Unit,
    private val recommend: HomeRecommend
) : Function0<Unit> {
    override fun invoke() { onClickMore(recommend) }
}
