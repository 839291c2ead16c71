/*
 * Holds an album's info and subscription flag as state flows, fills them via subscribe(albumId),
 * and flips the flag on the server with toggleSubscribe. The paged program list suspends until
 * albumInfoState carries a nonzero albumId, so pages load only after subscribe has stored the
 * info. Both actions show a loading indicator while they run and pass exceptions to the handler
 * captured when they were called.
 */
package app.album

import androidx.lifecycle.viewModelScope
import androidx.paging.filter
import app.home2.RecommendViewModel
import app.lifecycle.fragment.launchContext
import app.res.AppResources
import app.ui.PageId
import app.ui.UiFactory
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.util.AlbumInfo
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler

class AlbumViewModel : EventViewModel() {

    val albumInfoState: MutableStateFlow<AlbumInfo> = createStateFlow(AlbumInfo())
    val subscribedState: MutableStateFlow<Boolean> = createStateFlow(false)

    val albumPrograms = RecommendViewModel(viewModelScope, PageId.Album) { page ->
        // Waits until the album info has been loaded.
        val albumId = albumInfoState.first { it.albumId != 0L }.albumId
        AlbumApi.getAlbumPage(page, albumId)
    }

    /**
     * Comparing with false and true rather than negating means items whose isPublic is null appear
     * in neither list.
     */
    val privateAlbums = albumPrograms.pages.map { pages ->
        pages.filter { it.isPublic == false }
    }

    val publicAlbums = albumPrograms.pages.map { pages ->
        pages.filter { it.isPublic == true }
    }

    fun subscribe(albumId: String) {
        val loading = BaseActivity.config().loading
        // The loading config and handler are read on the calling thread, before the coroutine
        // starts.
        val onError = exceptionHandler
        viewModelScope.launch(launchContext()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                AlbumApi.getAlbumInfo(albumId).let { newInfo ->
                    albumInfoState.emitTo(newInfo)
                    subscribedState.emitTo(newInfo.isSubscribe == true)
                }
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so cancellation is not reported through
                // onError.
                ensureActive()
                onError(e)
            } finally {
                // Runs on success and failure alike, clearing the indicator by emitting null.
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

    fun toggleSubscribe() {
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        viewModelScope.launch(launchContext()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                // The old value decides both the request and the toast: if it was true, the call
                // unsubscribes and shows the unsubscribed tip.
                val subscribed = subscribedState.value
                AlbumApi.setSubscribe(
                    albumInfoState.value.albumId,
                    !subscribed,
                )
                // Flipped only after setSubscribe returns, so a failed request leaves the flag
                // unchanged.
                subscribedState.emitTo(!subscribed)

                EventViewModel.toastFlow.emit(
                    UiFactory.normalToast(
                        if (subscribed)
                            AppResources.unsubscribedTip
                        else
                            AppResources.subscribedTip,
                    ),
                )

            } catch (e: Exception) {
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

}
