/*
 * Shows the user's subscribed albums in a list under a titled toolbar, with a popup menu per album
 * for sharing and toggling the subscription. setupLayout builds the adapter, binds it to the view
 * model's subscription data and load states, and collects the view model's events, which carry
 * album ids whose subscription state changed. The view model's subscribeStates map is read both
 * when the popup is built and after each event, so a toggle updates the label, the toast and the
 * list refresh.
 */
package app.home2

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import app.album.showShareDialog
import app.lifecycle.fragment.launchInViewLifecycleScope
import app.lifecycle.fragment.ToastUtil
import app.res.AppDrawables
import app.res.AppResources
import app.ui.TitleToolbarView
import app.ui.UiFactory
import app.ui.bubble.ActionMenu
import app.ui.bubble.AnchoredPopup
import app.ui.collectLoadStates
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.util.AlbumInfo
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

class AlbumListFragment : LinearLayoutFragment() {

    private val albumViewModel: AlbumSubscribeViewModel by viewModels()
    /**
     * Built lazily on first use of binding; requireContext() throws if the fragment is not
     * attached by then.
     */
    private val toolbarConfig: TitleToolbarView by lazy { createToolbar() }

    override val binding: ToolbarPage get() = toolbarConfig

    override fun LinearLayout.setupLayout() {
        val adapter = AlbumAdapter(
            onClickMore = { item, anchor -> showItemPopup(item, anchor) },
            onClickCard = { openAlbum(it) },
        )
        adapter.createCollectionList(
            AppResources.albumListEmpty,
            AppDrawables.albumListEmpty, this,
        )
        adapter.collectLoadStates(viewLifecycleScope, albumViewModel.albumSubscriptions)
        // Collection stops with the view lifecycle, so events emitted while no view exists are not
        // handled here.
        launchInViewLifecycleScope { albumViewModel.events.collect(FavoriteCollector(this@AlbumListFragment, adapter)) }
    }

    private fun showItemPopup(item: AlbumInfo, anchor: View) {
        AnchoredPopup.showPopup(anchor) { buildItemPopup(item, this) }
    }

    private fun buildItemPopup(item: AlbumInfo, showPopup: ActionMenu) {
        // Albums without a known state count as subscribed
        val isFav = albumViewModel.subscribeStates[item.albumId] ?: true
        // Adds a share entry for this album to the same menu, ahead of the subscribe entry.
        showPopup.addShareItem(this, item.albumId, false)
        showPopup.addItem(if (isFav) AppResources.unsubscribe else AppResources.subscribe, AppDrawables.subscribe) {
            showPopup.dismiss()
            // This waiting coroutine is launched before toggleSubscribe is called, so it is
            // already listening when the toggle reports the id.
            launchInViewLifecycleScope {
                // Wait until the toggle for this album has been reported
                albumViewModel.events.first { it == item.albumId }
                val favState = albumViewModel.subscribeStates[item.albumId]
                // Only an explicit false (now unsubscribed) shows the toast; true or a missing
                // entry shows nothing.
                if (favState != null && !favState) {
                    ToastUtil.show(UiFactory.errorToast(AppResources.unsubscribed))
                }
            }
            albumViewModel.toggleSubscribe(item)
        }
    }

    private fun openAlbum(item: AlbumInfo) {
        showShareDialog(AlbumLp(item.albumId, false, 3))
    }

    private fun createToolbar(): TitleToolbarView {
        return TitleToolbarView(requireContext(), AppResources.albumListTitle, 44)
    }

    class FavoriteCollector(
        private val fragment: AlbumListFragment,
        private val adapter: AlbumAdapter,
    ) : FlowCollector<Long> {
        override suspend fun emit(value: Long) = onFavoriteEmitted(value)

        // Reloads the list once an album is no longer subscribed
        private suspend fun onFavoriteEmitted(albumId: Long) {
            // A missing entry (null) counts as unknown and does not trigger a refresh; only an
            // explicit false does.
            if (fragment.albumViewModel.subscribeStates[albumId] == false) {
                adapter.refresh()
            }
        }
    }
}
