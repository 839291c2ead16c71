/*
 * No-argument handler that passes the captured recommendation's programId to the given callback.
 */
package app.home

import com.cynolin.laifufm.util.HomeRecommend

internal class ProgramIdCallbackFirst(
    private val onCallback: (Long) -> Unit,
    private val recommend: HomeRecommend
) : () -> Unit {
    override fun invoke() {
        onCallback(recommend.programId)
    }
}
