/*
 * Shows search results as a vertical list of sections, each a header row (icon and title) above a
 * horizontal strip of albums. The outer adapter holds the list of SearchAlbumResp sections. Each
 * AlbumViewHolder builds its view tree in code once, in its constructor. Each holder owns one
 * nested SearchAlbumAdapter that it reuses across binds, and bind hands that adapter the section's
 * albums. The click callback passed to the outer constructor goes unchanged into every nested
 * adapter, so a tapped album is reported as a SearchAlbum to the caller.
 */
package app.home

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setTextSizeSp
import app.ui.UiFactory.loadImage
import com.cynolin.laifufm.util.SearchAlbum
import com.cynolin.laifufm.util.SearchAlbumResp

class SearchAlbumAdapter2(data: List<SearchAlbumResp>, val onClick: (SearchAlbum) -> Unit) :
        RecyclerView.Adapter<SearchAlbumAdapter2.AlbumViewHolder>() {
    
    /**
     * Kept as the list that was passed in; updateData swaps the whole list rather than editing it.
     */
    internal var items: List<SearchAlbumResp> = data

    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        return AlbumViewHolder(LinearLayout(parent.context), onClick)
    }

    internal fun updateData(newData: List<SearchAlbumResp>) {
        items = newData
        // Every visible section rebinds, with no per-item diff or animation.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Every position reports the same view type, so all holders share one pool and any holder can
     * show any section.
     */
    override fun getItemViewType(position: Int): Int {
        return 2001
    }

    class AlbumViewHolder(ll: LinearLayout, private val onItemClick: (SearchAlbum) -> Unit) : RecyclerView.ViewHolder(ll) {
        private val albumAdapter: SearchAlbumAdapter
        /**
         * Declared lateinit but assigned inside init below, so both views exist before the first
         * bind.
         */
        lateinit var ic: ImageView
        lateinit var tv: TextView

        init {
            ll.orientation = LinearLayoutManager.VERTICAL
            ll.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // Header row: icon followed by the section title
            with(LinearLayout(itemView.context)) row@{
                orientation = LinearLayout.HORIZONTAL
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Margins around the 24dp icon: 16dp before it, 20dp above, 8dp between it and the
                // title, and 16dp below.
                val left = dpToPx(16)
                val top = dpToPx(20)
                val right = dpToPx(8)
                val bottom = dpToPx(16)
                with(ImageView(itemView.context)) {
                    layoutParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                        marginStart = left
                        topMargin = top
                        marginEnd = right
                        bottomMargin = bottom
                    }
                    this@row.addView(this@with)
                    ic = this@with
                }
                with(TextView(itemView.context)) {
                    setTextSizeSp(18)
                    // Only the top padding changes, to 18dp; the other three sides keep their
                    // current values.
                    setPadding(paddingLeft, dpToPx(18), paddingRight, paddingBottom)
                    this@row.addView(this@with)
                    tv = this@with
                }
                ll.addView(this)
            }

            // Created once per holder and kept for its lifetime, so binding a new section reuses
            // this adapter instead of replacing it.
            albumAdapter = SearchAlbumAdapter(onClick = onItemClick)

            // Horizontal list of albums below the header
            with(RecyclerView(itemView.context)) {
                // The strip has a fixed height of 192dp, whatever its albums need.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(192)
                )
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = albumAdapter
                addItemDecoration(AlbumSpacingDecoration())
                ll.addView(this)
            }
        }

        internal fun bind(item: SearchAlbumResp) {
            with(albumAdapter) {
                submitList(item.albums)
            }
            ic.loadImage(item.icon)
            tv.text = item.title
        }

        class AlbumSpacingDecoration : RecyclerView.ItemDecoration() {
            private val spacing = dpToPx(16)

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // For the first album (position 0) both left and right get 16dp; every later album
                // gets only the right 16dp. So the strip is padded at both ends, and neighbouring
                // albums are 16dp apart without doubling.
                val position = parent.getChildAdapterPosition(view)
                outRect.right = spacing
                if (position == 0) {
                    outRect.left = spacing
                }
            }
        }
    }
}
