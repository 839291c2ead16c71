/*
 * Composable lazy-list row for one album: it takes the album at the given index, binds the
 * subscribe and click callbacks to that album through handler objects, then draws AlbumItem
 * followed by a 12 dp spacer.
 */
package app.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynolin.laifufm.util.AlbumObj

internal class AlbumItemContentFirst(
    private val albums: List<AlbumObj>,
    private val onSubscribeToggle: (Long, Boolean) -> Unit,
    private val onAlbumClick: (Long) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val album = albums[index]
        // remember hands back the same handler while both the callback and the album compare
        // equal, so recompositions pass a stable instance; a changed album builds a new one.
        val onToggle = remember(onSubscribeToggle, album) {
            AlbumSubscribeToggleFirst(
                onToggle = onSubscribeToggle,
                album = album
            )
        }
        val onClick = remember(onAlbumClick, album) {
            AlbumClickFirst(onAlbumClick, album)
        }
        AlbumItem(album, onToggle, onClick)
        Spacer(Modifier.height(12.dp))
    }
}
