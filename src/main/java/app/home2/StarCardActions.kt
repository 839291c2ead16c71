/*
 * Extension functions that add rows to a program card's ActionMenu for share, delete, visibility
 * and collect, plus view builders for a collection list and a shownotes dialog. The delete and
 * collect rows hand their changes to a RecommendViewModel. The visibility row calls AlbumApi
 * itself and then tells the view model through bumpCounter, if one is given. The share, delete and
 * visibility rows close the menu. The collect row keeps it open and refreshes its own label and
 * icon once the view model reports back.
 */
package app.home2

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.Visibility
import app.dialog.AlertBuilder
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.launchInViewLifecycleScope
import app.lifecycle.fragment.setDrawables
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.ToastUtil
import app.res.AppDrawables
import app.res.AppStyles
import app.res.ValueStrings
import app.shownotes.ShownotesDialog
import app.ui.UiFactory
import app.ui.UiFactory.createEmptyView
import com.cynolin.laifufm.R
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import app.ui.bubble.ActionMenu
import app.ui.bindEmptyView
import app.ui.withLoaderAdapter
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.BaseFragment
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.paging.PagingDataAdapter
import com.github.dravedor.utils.ui.exceptionHandler
import app.lifecycle.fragment.launchContext

// ── 分享 ─────────────────────────────────────────────
/** Share row: opens the share sheet of the program; [isPrivate] marks an own private program. */
fun ActionMenu.addShareItem(frag: BaseFragment, programId: Long, isPrivate: Boolean) {
    addItem(R.string.share_label, AppDrawables.icShare) {
        dismiss()
        frag.navigate(ShareDialogLp(primaryId = programId, flag = isPrivate))
    }
}

// ── 删除按钮 init ─────────────────────────────────────────────
fun ActionMenu.bindDeleteAction(starCardCase: RecommendViewModel, item: HomeRecommend, frag: BaseFragment) {
    addItem(ValueStrings.delete, AppDrawables.icDelete) { showDeleteDialog(frag, starCardCase, item, it) }
}

/**
 * The host's type picks the dialog text and the flag passed to setCollect. A HomeFragment gets the
 * history wording and true.
 */
private fun ActionMenu.showDeleteDialog(frag: BaseFragment, starCardCase: RecommendViewModel, recommend: HomeRecommend, v: TextView) {
    val isFav = frag is HomeFragment
    dismiss()
    AlertBuilder(frag.requireContext(), AppStyles.alertDialogTheme).apply {
        setTitle(if (isFav) "确认删除该收听历史？" else "确认删除该节目？")
        setPositiveButton("确认删除") { di, _ ->
            di.dismiss()
            starCardCase.setCollect(recommend, isFav)
        }
        setNegativeButton("取消") { di, _ -> di.dismiss() }
    }.create().show()
}

fun ActionMenu.bindVisibilityAction(item: HomeRecommend,starCardCase: RecommendViewModel? = null) {
    // The row offers the opposite state. If isPublic is null or false, the target is Public, so
    // the label reads setPublic.
    val target = if (item.isPublic == true) Visibility.Private else Visibility.Public
    val isPublic = target == Visibility.Public
    addItem(if (isPublic) ValueStrings.setPublic else ValueStrings.setPrivate, AppDrawables.icVisibility) { _v ->
        dismiss()
        val scope = MainScope()
        val onError = exceptionHandler
        scope.launch(launchContext()) {
            try {
                (AlbumApi.setProgramVisibility(item.programId, target))
                // The local item and the reporting change only after the API call returns without
                // throwing. A failure leaves isPublic as it was.
                item.isPublic = isPublic
                if (isPublic) {
                    // Click code 4 is reported for going public and 3 for going private.
                    ClickReporter.instance.reportAlbumDetailClick(4)
                } else {
                    ClickReporter.instance.reportAlbumDetailClick(3)
                }
                ToastUtil.show(UiFactory.normalToastText(if (isPublic) "节目已设为公开" else "节目已设为私密"))
                // Callers without a view model skip the counter update.
                starCardCase?.bumpCounter(item.programId, isPublic)
            } catch (e: Exception) {
                // A cancelled coroutine rethrows here instead of reporting the error
                ensureActive()
                onError(e)
            }
        }
    }
}

fun ActionMenu.bindStarIcon(starCardCase: RecommendViewModel, item: HomeRecommend, frag: BaseFragment) {
    // A program with no entry in collectStates counts as not collected.
    val isCollected = starCardCase.collectStates[item.programId] ?: false
    addItem(
        if (isCollected) ValueStrings.uncollect else ValueStrings.collect,
        if (isCollected) AppDrawables.icCollected else AppDrawables.icCollect
    ) { v ->
        if (item.isProgramDeleted) dismiss()
        else frag.launchInViewLifecycleScope {
            // This coroutine is started before toggleCollect below. It suspends until loadState
            // emits this program's id, then reads the new state.
            starCardCase.loadState.first { item.programId == it }
            val updated = starCardCase.collectStates[item.programId] ?: false
            // The row is updated in place, since the menu stays open. The toast appears only when
            // the program has just been collected.
            v.setDrawables(right = v.getDrawableFrom(if (updated) AppDrawables.icCollected else AppDrawables.icCollect))
            v.setText(if (updated) ValueStrings.uncollect else ValueStrings.collect)
            // No toast is shown on uncollect.
            if (updated) UiFactory.normalToast(ValueStrings.collected).show(frag)
        }
        starCardCase.toggleCollect(item)
    }
}

// ── 收藏列表 ─────────────────────────────────────
fun PagingDataAdapter<*, *>.createCollectionList(id: Int, offset: Int, parent: ViewGroup): RecyclerView {
    val recyclerView = RecyclerView(parent.context).apply {
        // Both -1 values mean MATCH_PARENT, so the list fills its parent.
        layoutParams = LinearLayout.LayoutParams(-1, -1)
        setHorizontalPaddingDp(16)
        // The list shows the receiver wrapped by withLoaderAdapter, not the bare receiver.
        adapter = withLoaderAdapter()
        layoutManager = LinearLayoutManager(parent.context)
    }
    // The list is added before the empty view, so the empty view is the later child of parent.
    parent.addView(recyclerView)
    val emptyView = parent.context.createEmptyView(id, offset, bottomPadding = 50)
    parent.addView(emptyView)
    // Links the empty view to the list so they can switch between each other.
    bindEmptyView(emptyView, recyclerView)
    return recyclerView
}

fun showNotesDialog(program: HomeRecommend, frag: BaseFragment, i: Int) {
    ComponentDialog(frag.requireContext()).apply {
        // remember is keyed on the dialog, so the dismiss lambda stays the same instance across
        // recompositions.
        ComposeView(frag.requireContext()).also { sv -> sv.setContent { ShownotesDialog(program, remember(this@apply) { { this@apply.dismiss() } }) } }.also(::setContentView)
        show()
        // The click with type i is reported after the dialog is shown.
        ClickReporter.instance.reportTypeClick(i)
    }
}
