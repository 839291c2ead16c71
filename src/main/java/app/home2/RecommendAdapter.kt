/*
 * Binds paged recommendation items into play cards for a fragment. Pages are diffed by programId
 * and then by full equality. Each bind hands the holder to one shared DefaultCardBinder, then sets
 * the thumbnail, texts, colours and clicks from the item's private and deleted flags. Each recycle
 * unbinds through the same binder before the super call, so every bindHolder on a holder is paired
 * with an unbindHolder. Title and more clicks go to the constructor callbacks, and the fragment
 * hosts the share dialog and the error toast.
 */
package app.home2

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import app.album.showShareDialog
import app.album.DefaultCardBinder
import app.talvinix.bindTalviNixIcon
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.BindingViewHolder
import app.lifecycle.fragment.setTextColorRes
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.ui.UiFactory
import app.ui.binding.PlayCardBinding
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.BaseFragment

class RecommendAdapter(
    private val frag: BaseFragment,
    private val onClickMore: (HomeRecommend, View) -> Unit,
    private val onClickTitle: (HomeRecommend) -> Unit
) : PagingDataAdapter<HomeRecommend, BindingViewHolder>(object : DiffUtil.ItemCallback<HomeRecommend>() {
    override fun areItemsTheSame(oldItem: HomeRecommend, newItem: HomeRecommend): Boolean {
        // Rows match by programId alone, so an item whose other fields change counts as the same
        // row and is then checked by areContentsTheSame.
        return oldItem.programId == newItem.programId
    }

    /**
     * Data class equality, so a row whose item comes back with other fields (made private or
     * deleted, say) is rebound.
     */
    override fun areContentsTheSame(oldItem: HomeRecommend, newItem: HomeRecommend): Boolean {
        return oldItem == newItem
    }
}) {
    // One binder serves every holder of this adapter and gets a bind on each onBindViewHolder and
    // an unbind on each recycle.
    val holderBinder = DefaultCardBinder()

    // Enabled gives alpha 1 and no tint, and disabled gives alpha 0.45 with a solid
    // unavailable-text tint. Both are set on every call because holders are reused, so an earlier
    // disabled look would otherwise remain.
    private fun applyCardIconState(view: ImageView, enabled: Boolean) {
        val disabledColor = ColorStateList.valueOf(view.context.getColor(AppColors.unavailableText))
        view.alpha = if (enabled) 1f else 0.45f
        view.imageTintList = if (enabled) null else disabledColor
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
        return BindingViewHolder(PlayCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onViewRecycled(holder: BindingViewHolder) {
        holderBinder.unbindHolder(holder)
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
        // getItem gives null for a paging placeholder, and the row then keeps whatever it showed
        // before.
        val item = getItem(position) ?: return
        // The cast holds because onCreateViewHolder only creates holders around a PlayCardBinding.
        val binding = holder.binding as PlayCardBinding
        holderBinder.bindHolder(item, holder)

        val unavailable = item.isPrivate
        val deleted = item.isProgramDeleted
        // Only deletion blocks clicking, so a private but not deleted item stays clickable and its
        // notice listener can fire.
        val allowConsume = !deleted

        BitmapSaver.load(binding.cardImg, item.albumCoverThumbnail, AppDrawables.placeholder)
        binding.titleB.text = item.albumName
        binding.textE.text = item.programName
        binding.titleA.text = item.updateTimeString

        // The more and listen-later icons are enabled only when the item is neither deleted nor
        // private. For example, deleted=false with private=true dims both.
        applyCardIconState(binding.cardMore, !deleted && !unavailable)
        applyCardIconState(binding.cardLaterListen, !deleted && !unavailable)

        if (unavailable) {
            // Private programs only show a notice when tapped
            binding.root.alpha = 0.45f
            // One shared listener replaces each click target's listener left from a reused holder,
            // so none of them still opens the album or calls the callbacks.
            val dialogClick: (View) -> Unit = { showUnavailableDialog() }
            binding.cardImg.setOnClickListener(dialogClick)
            binding.textE.setOnClickListener(dialogClick)
            binding.cardMore.setOnClickListener(dialogClick)
            binding.playCardView.setOnClickListener(dialogClick)
            binding.cardLaterListen.setOnClickListener(dialogClick)
            binding.playCardView.setClickable(allowConsume)
            binding.cardImg.setClickable(allowConsume)
            binding.textE.setClickable(allowConsume)
            binding.cardMore.setClickable(allowConsume)
            binding.cardLaterListen.setClickable(allowConsume)
            // Visibility and text colours are set in both branches because the holder may last
            // have shown an item in the other state.
            binding.cardNotFound.visibility = View.VISIBLE
            binding.titleB.setTextColorRes(AppColors.unavailableText)
            binding.textE.setTextColorRes(AppColors.unavailableText)
            binding.titleA.setTextColorRes(AppColors.unavailableText)
            binding.textD.setTextColorRes(AppColors.unavailableText)
        } else {
            // Alpha is reset here because a holder last bound to a private item was left at 0.45.
            binding.root.alpha = 1f
            binding.cardImg.setOnClickListener { openAlbum(item, it) }
            binding.textE.setOnClickListener { onClickTitle(item) }
            binding.cardMore.setOnClickListener { onClickMore(item, it) }
            // In this branch the listen-later icon gets its behaviour from bindTalviNixIcon rather
            // than from a listener set here.
            binding.cardLaterListen.bindTalviNixIcon(item)
            binding.playCardView.setClickable(allowConsume)
            binding.cardImg.setClickable(allowConsume)
            binding.textE.setClickable(allowConsume)
            binding.cardMore.setClickable(allowConsume)
            binding.cardLaterListen.setClickable(allowConsume)
            // A deleted, non-private item keeps these listeners, but it shows the not-found marker
            // and grey text, and allowConsume has made its views unclickable.
            binding.cardNotFound.visibility = if (deleted) View.VISIBLE else View.GONE
            binding.titleB.setTextColorRes(
                if (deleted) AppColors.unavailableText else AppColors.primaryText
            )
            binding.textE.setTextColorRes(
                if (deleted) AppColors.unavailableText else AppColors.accentText
            )
            binding.titleA.setTextColorRes(
                if (deleted) AppColors.unavailableText else AppColors.primaryText
            )
            binding.textD.setTextColorRes(
                if (deleted) AppColors.unavailableText else AppColors.primaryText
            )
        }
    }

    private fun openAlbum(item: HomeRecommend, view: View) {
        // Builds an AlbumLp from the item's album id and own-program flag and passes it to the
        // fragment's showShareDialog. The clicked view is not used.
        frag.showShareDialog(
            AlbumLp(item.albumId, false, 3, item.isOwnProgram)
        )
    }

    private fun showUnavailableDialog() {
        // Shows an error toast with the unavailable message, hosted by the fragment.
        UiFactory.errorToast(AppResources.unavailableMessage)
            .show(frag)
    }
}
