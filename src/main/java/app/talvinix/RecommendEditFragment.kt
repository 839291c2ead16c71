/*
 * Builds the page in code on top of LinearLayoutFragment: a bar of four text buttons, then a
 * RecommendAdapter list fed from the view model's playQueue pages. The buttons only call into
 * PlayerViewModel. Their labels, visibility and enabled state follow the editModeState,
 * selectedCountState and playingState flows. The view model therefore holds all edit and play
 * state, and the fragment only reflects it.
 */
package app.talvinix

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.paging.LoadState
import app.home2.RecommendAdapter
import app.home2.addShareItem
import app.home2.createCollectionList
import app.home2.showNotesDialog
import app.lifecycle.fragment.collectOnLifecycle
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import app.ui.PageId
import app.ui.bubble.showPopup
import app.ui.collectLoadStates
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.LinearLayoutFragment

/**
 * Later-listen page (稍后再听, SidebarPage.LaterListen) over [PlayerViewModel]: the saved programs
 * under a bar that plays them in order, and an edit mode in which a card's title selects it,
 * "全选" selects every loaded card (or none, when all are selected) and "删除" removes the selection.
 */
class RecommendEditFragment : LinearLayoutFragment() {
    private val viewModel by viewModels<PlayerViewModel>()

    override fun LinearLayout.setupLayout() {
        val bar = LinearLayout(context)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8))
        addView(bar, LinearLayout.LayoutParams(-1, -2))

        // lateinit lets the button handlers refer to the adapter assigned further down. Those
        // handlers run only on a tap, which comes after that assignment.
        lateinit var adapter: RecommendAdapter
        // Hands the first loaded item to onItemPlay. With nothing loaded, the tap does nothing.
        val play = bar.button("顺序播放") { adapter.snapshot().items.firstOrNull()?.let(viewModel::onItemPlay) }
        // A zero-width view with weight 1 takes the spare width, which pushes the buttons added
        // after it to the right end.
        bar.addView(View(context), LinearLayout.LayoutParams(0, 0, 1f))
        val selectAll = bar.button("全选") { viewModel.setSelection(adapter.snapshot().items.map { it.programId }) }
        val delete = bar.button("删除") { viewModel.submitSelectionAndClear() }
        val edit = bar.button("编辑") { viewModel.toggleEditMode() }

        adapter = RecommendAdapter(this@RecommendEditFragment, ::showItemPopup, ::onTitleClick)
        adapter.createCollectionList(AppResources.emptyHint, AppDrawables.emptyIcon, this)
        adapter.collectLoadStates(viewLifecycleScope, viewModel.playQueue.pages)
        adapter.holderBinder.observe(this@RecommendEditFragment)
        // Programs already heard to the end leave the list once their page is loaded.
        adapter.addLoadStateListener { state ->
            if (state.refresh is LoadState.NotLoading) viewModel.collectEndedItems(adapter.snapshot().items)
        }

        collectOnLifecycle(viewModel.editModeState) { editing ->
            edit.text = if (editing) "完成" else "编辑"
            selectAll.visibility = if (editing) View.VISIBLE else View.GONE
            delete.visibility = if (editing) View.VISIBLE else View.GONE
            play.visibility = if (editing) View.GONE else View.VISIBLE
        }
        // Delete is disabled at zero, so this button never submits an empty selection. For
        // example, 3 selected items show 删除(3).
        collectOnLifecycle(viewModel.selectedCountState) { count ->
            delete.text = if (count > 0) "删除($count)" else "删除"
            delete.isEnabled = count > 0
        }
        collectOnLifecycle(viewModel.playingState) { playing ->
            play.text = if (playing) "退出顺序播放" else "顺序播放"
        }
    }

    /**
     * Each button is appended to the bar as it is created, so the order of the calls above is the
     * left-to-right order.
     */
    private fun LinearLayout.button(label: String, onClick: () -> Unit): TextView = TextView(context).also {
        it.text = label
        it.setTextSizeRes(DimenRes.textSizeNormal)
        it.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4))
        it.setOnClickListener { onClick() }
        addView(it)
    }

    private fun showItemPopup(item: HomeRecommend, v: View) {
        v.showPopup {
            // Sharing is offered only for programs that are not deleted. isOwnPrivate is passed
            // through to the share item.
            if (!item.isProgramDeleted) addShareItem(this@RecommendEditFragment, item.programId, isPrivate = item.isOwnPrivate)
            addTalviNixOption(item)
        }
    }

    private fun onTitleClick(item: HomeRecommend) {
        // editModeState is read at tap time. A tap therefore selects while editing, and otherwise
        // opens the notes dialog under the LaterListen page id.
        if (viewModel.editModeState.value) viewModel.toggleSelection(item)
        else showNotesDialog(item, this, PageId.LaterListen.id)
    }
}
