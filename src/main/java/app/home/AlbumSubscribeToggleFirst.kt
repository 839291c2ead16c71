/*
 * Subscribe toggle that asks for the opposite of the album's subscribed flag, e.g. subscribed true
 * sends (id, false).
 */
package app.home

import com.cynolin.laifufm.util.AlbumObj

internal class AlbumSubscribeToggleFirst(
    private val onToggle: (Long, Boolean) -> Unit,
    private val album: AlbumObj
) : () -> Unit {
    override fun invoke() {
        onToggle(album.albumId.toLong(), !album.subscribed)
    }
}
