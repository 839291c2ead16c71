/*
 * Pages the user's album subscriptions and lets the UI flip an album's subscription through the
 * API. Each album's subscribe flag is recorded in subscribeStates the first time it is paged, and
 * later pages never overwrite that entry. toggleSubscribe reads the recorded flag and sends its
 * opposite. On success it stores the new flag and bumps counter, so combine re-emits the cached
 * pages and the list redraws. After every toggle job completes, whether it succeeded or failed,
 * the album id goes to events.
 */
package app.home2

import androidx.paging.cachedIn
import androidx.paging.map
import app.lifecycle.fragment.launchContext
import app.ui.createPagingFlow
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.util.AlbumInfo
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler

class AlbumSubscribeViewModel : EventViewModel() {
    private val counter = createStateFlow(0)
    val events = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    val subscribeStates = mutableMapOf<Long, Boolean>()

    // Re-emits the cached pages whenever the counter changes, recording each album's initial state
    val albumSubscriptions = scope.createPagingFlow(AlbumApi::getMyAlbumSub).combine(counter) { pagingData, _ ->
        pagingData.map { it as AlbumInfo }.map { album ->
            if (!subscribeStates.containsKey(album.albumId)) {
                // A null isSubscribe counts as subscribed.
                subscribeStates[album.albumId] = album.isSubscribe ?: true
            }
            album
        }
    }.cachedIn(scope)

    fun toggleSubscribe(item: AlbumInfo) {
        // Falls back from the recorded state to the item's flag, then to true. Example: no entry
        // and isSubscribe false gives false, so setSubscribe is sent true.
        var isSubscribing = subscribeStates[item.albumId] ?: item.isSubscribe ?: DEFAULT_SUBSCRIBE_STATE
        val tip = BaseActivity.config().loading
        val onError = exceptionHandler
        scope.launch(launchContext()) {
            try {
                if (tip != null) {
                    EventViewModel.loadingFlow.emit(tip)
                }
                AlbumApi.setSubscribe(item.albumId, !isSubscribing)
                // This is reached only if setSubscribe returns normally, so a failed call leaves
                // the recorded state unchanged.
                isSubscribing = !isSubscribing
                subscribeStates[item.albumId] = isSubscribing
                counter.update { it + 1 }
            } catch (e: Exception) {
                // If the job was cancelled, this throws CancellationException, so cancellation is
                // never passed to onError.
                ensureActive()
                onError(e)
            } finally {
                // The tip is cleared in finally, so the loading indicator is dismissed on success
                // and on error.
                if (tip != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }.invokeOnCompletion { events.emitSafely(item.albumId) }
    }

    companion object {
        private const val DEFAULT_SUBSCRIBE_STATE = true
    }
}
