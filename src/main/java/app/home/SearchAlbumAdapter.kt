/*
 * Shows search albums in a RecyclerView and builds each cell in code as a vertical LinearLayout
 * holding a cover image, a one-line title and a two-line description. onBindViewHolder casts
 * children by index, so it depends on the order 0 cover, 1 title, 2 description that
 * onCreateViewHolder adds them in. Rows are matched by album id.
 */
package app.home

import android.text.TextUtils
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.lifecycle.fragment.SimpleViewHolder
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextColorRes
import app.ui.UiFactory.loadImage
import app.res.AppColors
import app.res.DimenRes
import com.cynolin.laifufm.util.SearchAlbum

class SearchAlbumAdapter(private val onClick: (SearchAlbum) -> Unit) :
    ListAdapter<SearchAlbum, SimpleViewHolder>(object : DiffUtil.ItemCallback<SearchAlbum>() {
        override fun areItemsTheSame(oldItem: SearchAlbum, newItem: SearchAlbum) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: SearchAlbum, newItem: SearchAlbum) = true
    }) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val ctx = parent.context
        val container = LinearLayout(ctx).apply {
            // The cell is a fixed 116 by 192 dp. The cover takes a 116dp square, which leaves 76dp
            // for the title and the description.
            layoutParams = ViewGroup.LayoutParams(dpToPx(116), dpToPx(192))

            orientation = LinearLayout.VERTICAL
        }
        val cover = ImageView(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(116),
                dpToPx(116))
            scaleType = ImageView.ScaleType.CENTER_CROP
            roundCorners(16)
        }
        container.addView(cover)
        val title = TextView(ctx).apply {

            // Only the top padding changes, to 8dp, which separates the title from the cover. The
            // other sides keep their current values.
            setPadding(paddingLeft, dpToPx(8), paddingRight, paddingBottom)
            setTextSizeRes(DimenRes.textSizeSmall)
            setLines(1)
            ellipsize = TextUtils.TruncateAt.END
        }
        container.addView(title)

        val desc = TextView(ctx).apply {
            setTextSizeRes(DimenRes.textSizeMedium).setTextColorRes(AppColors.descriptionText)
            setLines(2)
            ellipsize = TextUtils.TruncateAt.END
            // With a 20dp line height and two lines, the description needs 40dp of the 76dp left
            // under the cover.
            lineHeight = dpToPx(20)
        }
        container.addView(desc)
        return SimpleViewHolder(container)
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val item = getItem(position) ?: return
        val container = holder.view as LinearLayout
        val cover = container.getChildAt(0) as ImageView

        cover.loadImage(item.albumCoverThumbnail)

        val title = container.getChildAt(1) as TextView
        title.text = item.albumName

        val desc = container.getChildAt(2) as TextView

        desc.text = item.description

        // The listener is set again on each bind, so a recycled cell reports the item it currently
        // shows.
        container.setOnClickListener { onClick(item) }
    }
}
