/*
 * Favorite handler that sends the program id together with its current flag from favoriteStates,
 * using false when the id has no entry.
 */
package app.home

import com.cynolin.laifufm.util.HomeRecommend

internal class ProgramFavoriteToggle(
    private val favoriteStates: Map<Long, Boolean>,
    private val recommend: HomeRecommend,
    private val onToggle: (Long, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        val isFavorite = favoriteStates[recommend.programId] ?: false
        onToggle(recommend.programId, isFavorite)
    }
}
