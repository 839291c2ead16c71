/*
 * Builds a toolbar page holding a history collection list whose items open either a popup of star,
 * share and delete actions or a notes dialog. The history model is shared with those actions, and
 * its pages' load states drive the adapter.
 */
package app.home2

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import app.res.AppDrawables
import app.res.AppResources
import app.ui.TitleToolbarView
import app.ui.collectLoadStates
import app.ui.bubble.showPopup
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage

class HomeFragment : LinearLayoutFragment() {
    private val historyModel by viewModels<HistoryViewModel>()

    override val binding: ToolbarPage by lazy {
        TitleToolbarView(requireContext(), AppResources.nav_home, 44)
    }

    override fun LinearLayout.setupLayout() {
        val adapter = RecommendAdapter(
            this@HomeFragment,
            { item: HomeRecommend, v: View ->
                // Popup menu with the actions for this item
                v.showPopup {
                    // Starring and sharing are only offered while the item's program is not
                    // deleted.
                    if (!item.isProgramDeleted) {
                        bindStarIcon(historyModel.history, item, this@HomeFragment)
                    }
                    if (!item.isProgramDeleted) {
                        // Sharing is told whether the program is private to the user.
                        addShareItem(this@HomeFragment, item.programId, isPrivate = item.isOwnPrivate)
                    }
                    // Delete is offered for every item, including ones whose program is deleted.
                    bindDeleteAction(historyModel.history, item, this@HomeFragment)
                }
            },
            { item: HomeRecommend -> showNotesDialog(item, this@HomeFragment, 2) }
        )
        adapter.createCollectionList(AppResources.nav_history, AppDrawables.ic_all, this)
        // Load states of the history pages are collected in the view lifecycle scope, so
        // collection follows the fragment's view.
        adapter.collectLoadStates(viewLifecycleScope, historyModel.history.pages)
        adapter.holderBinder.observe(this@HomeFragment)
    }
}
