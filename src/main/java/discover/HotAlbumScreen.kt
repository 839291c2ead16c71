/*
 * Shows an album list: a Column holds a title bar above a RecyclerView hosted through AndroidView.
 * On first composition, one effect fetches two album sources in parallel and stores the combined
 * result in the albums state. A second effect keyed on that state pushes each new list into a
 * remembered adapter, and tapping an item opens its landing page.
 */
package discover

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.album.openShareLanding
import app.home.SearchAlbumAdapter2
import app.lifecycle.fragment.launchContext
import app.ui.subscribe.titleBar
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.SearchApi
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.util.SearchAlbum
import com.cynolin.laifufm.util.SearchAlbumResp
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Fetches album data from the API, then presents it in a RecyclerView
 * (hosted via AndroidView inside a Column) using SearchAlbumAdapter2.
 */
@Composable
fun HotAlbumScreen() {
    var albums by remember { mutableStateOf<List<SearchAlbumResp>>(emptyList()) }
    // The adapter is remembered so the RecyclerView built once in the factory and the update
    // effect always share one instance.
    val adapter = remember {
        SearchAlbumAdapter2(
            data = emptyList(),
            onClick = { openAlbum(it) }
        )
    }

    LaunchedEffect(Unit) {
        val ip = BaseActivity.config().loading
        val onError = exceptionHandler
        launch(launchContext()) {
            try {
                // The loading value is emitted only when the config supplies one, and the finally
                // block clears it under the same condition.
                ip?.let { EventViewModel.loadingFlow.emit(it) }
                // Both requests start before either is awaited, so they run concurrently; the
                // first result becomes one element placed ahead of the second's items.
                val deferred1 = async { SearchApi.searchAlbums() }
                val deferred2 = async { SearchApi.exploreAlbums() }
                albums = listOf(deferred1.await()) + deferred2.await()
            } catch (e: Exception) {
                // If the coroutine was cancelled, this throws, so a cancellation is not passed to
                // onError.
                ensureActive()
                onError(e)
            } finally {
                // Clear the loading indicator on every exit path
                ip?.let { EventViewModel.loadingFlow.emit(null) }
            }
        }
    }

    // Runs once with the initial empty list, then again each time albums is replaced.
    LaunchedEffect(albums) { adapter.updateData(albums) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.background))
            .statusBarsPadding()
    ) {
        titleBar("热门专辑")
        AndroidView(
            factory = { ctx ->
                RecyclerView(ctx).apply {
                    layoutManager = LinearLayoutManager(ctx)
                    this.adapter = adapter
                    overScrollMode = View.OVER_SCROLL_NEVER
                }
            },
            modifier = Modifier.fillMaxWidth().clipToBounds()
        )
    }
}

/**
 * Only the album id comes from the tapped item; the other two AlbumLp arguments are constant.
 */
private fun openAlbum(album: SearchAlbum) {
    openShareLanding(AlbumLp(album.id, false, 7))
}
