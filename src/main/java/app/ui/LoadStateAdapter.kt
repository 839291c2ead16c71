/*
 * Shows a centered progress spinner as an extra row in a paged list, but only while a page is
 * loading. Paging asks displayLoadStateAsItem whether the row should exist. onCreateViewHolder
 * builds the row in code, without a layout file. onBindViewHolder hands off to bindLoadState,
 * which does nothing because the spinner looks the same for every state.
 */
package app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView

class LoadStateAdapter :
    androidx.paging.LoadStateAdapter<LoadStateAdapter.LoadStateViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        loadState: LoadState
    ): LoadStateViewHolder {
        val context = parent.context

        // 16dp is converted to pixels and truncated. For example, a density of 2.0 gives 32px and
        // a density of 1.5 gives 24px.
        val padding = (16 * context.resources.displayMetrics.density).toInt()

        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            setPadding(0, padding, 0, padding)
        }

        val progressBar = ProgressBar(context)
        container.addView(progressBar)

        return LoadStateViewHolder(container)
    }

    override fun onBindViewHolder(holder: LoadStateViewHolder, loadState: LoadState) {
        bindLoadState(holder, loadState)
    }

    /**
     * Only Loading shows the row. NotLoading and Error both hide it, so a failed load shows no row
     * here.
     */
    override fun displayLoadStateAsItem(loadState: LoadState): Boolean {
        return loadState is LoadState.Loading
    }

    fun bindLoadState(
        holder: LoadStateViewHolder,
        loadState: LoadState
    ) {
        // The progress bar needs no per-state binding.
    }

    class LoadStateViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
