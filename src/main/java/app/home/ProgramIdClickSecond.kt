/*
 * Click handler that passes only the captured recommendation's programId to its callback.
 */
package app.home

import com.cynolin.laifufm.util.HomeRecommend

internal class ProgramIdClickSecond(
    private val onClick: (Long) -> Unit,
    private val recommend: HomeRecommend
) : () -> Unit {
    override fun invoke() {
        onClick(recommend.programId)
    }
}
