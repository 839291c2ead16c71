/*
 * Backs a ViewPager2-style pager in which every page is a vertical RecyclerView showing one of the
 * given RecommendAdapter lists. The page count is fixed by the list passed in.
 */
package app.album

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lifecycle.fragment.SimpleViewHolder
import app.ui.withLoaderAdapter

/**
 * Pages of the own-album tabs: one program list per page, each over its own [RecommendAdapter].
 */
class ViewPagerAdapter(private val pages: List<RecommendAdapter>) : RecyclerView.Adapter<SimpleViewHolder>() {

    override fun getItemCount(): Int = pages.size

    /**
     * Each page fills the pager and scrolls its own list vertically.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =
        SimpleViewHolder(RecyclerView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutManager = LinearLayoutManager(parent.context)
        })

    /**
     * A recycled holder gets the adapter of its new position, wrapped by withLoaderAdapter, on
     * every bind.
     */
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
        (holder.view as RecyclerView).adapter = pages[position].withLoaderAdapter()
    }
}
