/*
 * Builds a paged list of home recommendations in a linear layout, with a popup menu and a notes
 * dialog for each row. When the launch params ask for it and the host is a ComposeAct, the
 * fragment drives a loading flag scoped to the activity. It sets the flag during setup, clears it
 * after the first refresh leaves Loading, and clears it again when the view is destroyed.
 */
package app.home2

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.paging.LoadState
import app.ui.collectLoadStates
import app.res.AppDrawables
import app.res.AppResources
import app.ui.bubble.ActionMenu
import app.ui.bubble.showPopup
import app.lifecycle.fragment.ActivityUtils
import com.cynolin.laifufm.ui.sidebar.MyStarLp
import com.cynolin.laifufm.ui.widget.ComposeAct
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.LinearLayoutFragment

class RecommendFragment : LinearLayoutFragment() {
    val viewModel by viewModels<MyStarViewModel>()
    val starLp by lazy {
        // runCatching with getOrNull gives null when the params are missing or are not MyStarLp,
        // so isStarEnabled becomes false.
        runCatching { ActivityUtils.getLaunchParams(this) as MyStarLp }.getOrNull()
    }
    val isStarEnabled get() = starLp?.suppressGlobalPagingLoading == true
    override fun onDestroyView() {
        // Clears the shared flag so it does not stay on when the view goes away before the first
        // refresh ends.
        if (isStarEnabled && activity is ComposeAct) {
            val vm = ViewModelProvider(requireActivity()).get(LoadingStateViewModel::class.java)
            vm.setLoading(false)
        }
        super.onDestroyView()
    }

    override fun LinearLayout.setupLayout() {
        val adapter = RecommendAdapter(
            this@RecommendFragment,
            { item, v -> showItemPopup(item, v) },
            { item -> onItemAction(item) })
        adapter.createCollectionList(AppResources.emptyHint, AppDrawables.emptyIcon, this)

        if (isStarEnabled && activity is ComposeAct) {
            val vm = ViewModelProvider(requireActivity()).get(LoadingStateViewModel::class.java)
            vm.setLoading(true)
            // Once the first refresh ends, this flag stops later refreshes from touching the
            // activity loading state.
            var isFirstLoad = true
            // Hide the activity-wide loading once the first load is no longer in progress
            adapter.addLoadStateListener { state ->
                if (state.refresh !is LoadState.Loading && isFirstLoad) {
                    isFirstLoad = false
                    vm.setLoading(false)
                }
            }
            adapter.collectLoadStates(viewLifecycleScope, viewModel.viewModel.pages, false)
        } else {
            adapter.collectLoadStates(viewLifecycleScope, viewModel.viewModel.pages)
        }

        adapter.holderBinder.observe(this@RecommendFragment)
    }

    private fun showItemPopup(item: HomeRecommend, v: View) {
        v.showPopup { fillPopup(item) }
    }

    private fun ActionMenu.fillPopup(recommend: HomeRecommend) {
        // The share entry is added only for programs that are not deleted, while the star icon is
        // bound in either case.
        if (!recommend.isProgramDeleted) {
            addShareItem(
                this@RecommendFragment,
                recommend.programId,
                isPrivate = recommend.isOwnPrivate
            )
        }
        bindStarIcon(viewModel.viewModel, recommend, this@RecommendFragment)
    }

    private fun onItemAction(item: HomeRecommend) {
        showNotesDialog(item, this@RecommendFragment, 3)
    }
}
