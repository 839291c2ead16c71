/*
 * Wraps a favorite toggle as a no-argument action: on invoke it sends the recommend's program id
 * and its favorite flag from favoriteStates, false when absent, to onToggle.
 */
package app.home

import com.cynolin.laifufm.util.HomeRecommend
import kotlin.jvm.functions.Function0

class FavoriteToggleAction(
    private val favoriteStates: Map<Long, Boolean>,
    private val recommend: HomeRecommend,
    private val onToggle: (programId: Long, isFavorite: Boolean) -> Unit
) : Function0<Unit> {

    override fun invoke() {

        onToggle(recommend.programId, favoriteStates[recommend.programId] ?: false)
    }
}
