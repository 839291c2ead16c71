/*
 * Binds one recommend to a click callback so it can be passed as a no-argument action.
 */
package app.home

import com.cynolin.laifufm.util.HomeRecommend
import kotlin.jvm.functions.Function0

class RecommendClickAction(
    private val onClick: (HomeRecommend) -> Unit,
    private val recommend: HomeRecommend
) : Function0<Unit> {
    override fun invoke() { onClick(recommend) }
}
