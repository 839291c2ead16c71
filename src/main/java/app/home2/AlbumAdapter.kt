/*
 * Shows paged album entries as cards and binds each card's cover, name, intro and update time.
 * Taps on the card and on its more button go to the two callbacks passed in, together with the
 * tapped album. The diff callback lets the paging list rebind only rows whose album data changed.
 */
package app.home2

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import app.lifecycle.fragment.BindingViewHolder
import app.ui.UiFactory.loadImage
import app.ui.binding.ItemAlbumSubBinding
import com.cynolin.laifufm.util.AlbumInfo
import android.view.LayoutInflater
import androidx.paging.PagingDataAdapter

class AlbumAdapter(
    private val onClickMore: (AlbumInfo, View) -> Unit,
    private val onClickCard: (AlbumInfo) -> Unit
) : PagingDataAdapter<AlbumInfo, BindingViewHolder>(object : DiffUtil.ItemCallback<AlbumInfo>() {
    /**
     * Rows count as the same album only when their albumId matches, whatever their other fields
     * hold.
     */
    override fun areItemsTheSame(old: AlbumInfo, new: AlbumInfo) = old.albumId == new.albumId
    /**
     * Items with the same id are rebound when any displayed field (name, intro, cover or
     * update time) has changed.
     */
    override fun areContentsTheSame(old: AlbumInfo, new: AlbumInfo) =
        old.albumName == new.albumName &&
            old.albumIntro == new.albumIntro &&
            old.albumCover == new.albumCover &&
            old.updateTimeString == new.updateTimeString
}) {

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        // A null item is a placeholder that has not loaded yet, so binding is skipped.
        val item = getItem(position) ?: return
        (holder.binding as ItemAlbumSubBinding).run {
            cardImg.loadImage(item.albumCover)
            albumName.text = item.albumName
            albumIntro.text = item.albumIntro
            updateTime.text = item.updateTimeString
            // Listeners are set again on every bind, so a recycled view reports the item it now
            // shows.
            moreButton.setOnClickListener { onClickMore(item, it) }
            root.setOnClickListener { onClickCard(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        // The view is not attached to the parent here because RecyclerView adds it itself.
        return BindingViewHolder(ItemAlbumSubBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }
}
