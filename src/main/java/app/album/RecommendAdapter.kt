/*
 * Shows paged recommendation cards and ties each one to a shared DefaultCardBinder, so the playing
 * program's card updates live. Cards are registered with the binder when bound and removed when
 * recycled. Title, more button and listen-later icon are bound here.
 */
package app.album

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import app.talvinix.bindTalviNixIcon
import app.lifecycle.fragment.BindingViewHolder
import com.cynolin.laifufm.databinding.ItemAlbumCardBinding
import com.cynolin.laifufm.util.HomeRecommend

class RecommendAdapter(
    private val onClickMore: (HomeRecommend, View) -> Unit,
    private val onClickTitle: (HomeRecommend) -> Unit,
) : PagingDataAdapter<HomeRecommend, BindingViewHolder>(
    object : DiffUtil.ItemCallback<HomeRecommend>() {
        override fun areItemsTheSame(oldItem: HomeRecommend, newItem: HomeRecommend): Boolean {
            return oldItem.programId == newItem.programId
        }

        /**
         * Every pair counts as equal in content, so diffing only inserts, removes or moves cards
         * by programId and never rebinds a kept card for changed fields.
         */
        override fun areContentsTheSame(oldItem: HomeRecommend, newItem: HomeRecommend): Boolean {
            return true
        }
    },
) {
    val binder = DefaultCardBinder()

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onViewRecycled(holder: BindingViewHolder) {
        recycleHolder(holder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        // Every holder wraps ItemAlbumCardBinding, which the cast in bindItem relies on.
        return BindingViewHolder(ItemAlbumCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    fun bindItem(holder: BindingViewHolder, position: Int) {
        // A null item is a paging placeholder, and the holder is left as it is.
        val item = getItem(position) ?: return
        val itemBinding = holder.binding as ItemAlbumCardBinding
        binder.bindHolder(item, holder)
        itemBinding.title.text = item.programName
        itemBinding.updateTime.text = item.updateTimeString
        itemBinding.moreButton.setOnClickListener { onClickMore(item, it) }
        itemBinding.title.setOnClickListener { onClickTitle(item) }
        itemBinding.cardLaterListen.bindTalviNixIcon(item)
    }

    fun recycleHolder(holder: BindingViewHolder) {
        // Unregistered first so that refreshCurrent stops drawing into a card about to show
        // another program.
        binder.unbindHolder(holder)
        super.onViewRecycled(holder)
    }
}
