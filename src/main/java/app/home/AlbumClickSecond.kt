/*
 * Click handler that hands the bound album's albumId, widened to Long, to the given callback.
 */
package app.home

import com.cynolin.laifufm.util.AlbumObj

internal class AlbumClickSecond(
    private val onClick: (Long) -> Unit,
    private val album: AlbumObj
) : () -> Unit {
    override fun invoke() {
        onClick(album.albumId.toLong())
    }
}
