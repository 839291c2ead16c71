/*
 * Lists search-history terms as single-line text cells for a grid and reports taps through the
 * callback. As a ListAdapter, it diffs each submitted list against the shown one by plain string
 * equality. Every cell reports the same view type, and the companion comment ties that type to the
 * column span.
 */
package app.home

import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import app.lifecycle.fragment.SimpleViewHolder
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.DimenRes

/**
 * Search history terms, one per cell of the two-column grid (view type [VIEW_TYPE]); a tap hands
 * the term to [onClick].
 */
class TextItemAdapter(private val onClick: (String) -> Unit) :
    ListAdapter<String, SimpleViewHolder>(object : DiffUtil.ItemCallback<String>() {
        /**
         * A term is its own identity and content, so an update only inserts, removes or moves
         * cells and never rebinds one in place.
         */
        override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
    }) {

    override fun getItemViewType(position: Int): Int = VIEW_TYPE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
        val tv = TextView(parent.context).apply {
            // Full cell width and a fixed 40 dp height.
            layoutParams = GridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40.dpToPx())
            gravity = Gravity.CENTER_VERTICAL
            setPadding(21.dpToPx(), 0, 16.dpToPx(), 0)
            // A long term stays on one line and is cut with an ellipsis at its end.
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.END
            setTextSizeRes(DimenRes.bodySize).setTextColorRes(AppColors.secondaryText)
        }
        return SimpleViewHolder(tv)
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        val term = getItem(position)
        (holder.view as TextView).text = term
        // Replaced on every bind, so a recycled cell reports the term it shows now and not an
        // earlier one.
        holder.view.setOnClickListener { onClick(term) }
    }

    companion object {
        /** Grid cells of this type take one of the two columns. */
        const val VIEW_TYPE = 1001
    }
}
