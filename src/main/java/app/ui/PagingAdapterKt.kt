package app.ui

import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingDataAdapter
import androidx.paging.cachedIn
import com.cynolin.laifufm.util.PageReqV2
import com.cynolin.laifufm.util.PageRespV2

/**
 * 绑定空视图，当数据为空且不在加载中时显示，否则隐藏。
 *
 * @param emptyView 空状态视图
 * @param otherViews 其他需要联动隐藏/显示的视图（如 RecyclerView）
 */
fun PagingDataAdapter<*, *>.bindEmptyView(emptyView: View, vararg otherViews: View) {
    // Stays hidden until the first state callback decides.
    emptyView.visibility = View.GONE
    addLoadStateListener { it: CombinedLoadStates ->
        updateEmptyState(emptyView, otherViews, it)
    }
}

private fun PagingDataAdapter<*, *>.updateEmptyState(
    emptyView: View,
    otherViews: Array<out View>,
    it: CombinedLoadStates
) {
    // During a LoadState.Loading state the empty view stays hidden even when itemCount is 0.
    val isRefresh = it.refresh is LoadState.Loading
    val isEmpty = itemCount == 0

    if (!isRefresh && isEmpty) {
        emptyView.visibility = View.VISIBLE
        otherViews.forEach { it.visibility = View.GONE }
    } else {
        emptyView.visibility = View.GONE
        otherViews.forEach { it.visibility = View.VISIBLE }
    }
}

/**
 * 收集分页数据流并提交给适配器。
 *
 * @param scope 启动收集的协程作用域
 * @param dataFlow 分页数据流
 * @param watchLoads 是否先调用 [startLoadWatch]（默认 true）
 */
fun <T : Any> PagingDataAdapter<T, *>.collectLoadStates(scope: CoroutineScope, dataFlow: Flow<PagingData<T>>, watchLoads: Boolean = true) {
    if (watchLoads) startLoadWatch()
    scope.launch {
        // A newly emitted value cancels a submitData call still running for the previous one.
        dataFlow.collectLatest { pagingData ->
            submitData(pagingData)
        }
    }
}

/**
 * 通过 [EventViewModel] 发出加载事件，首次不再处于加载中时清除。
 */
fun PagingDataAdapter<*, *>.startLoadWatch() {
    // Captured by the listener so the event clears only once; later Loading states do not raise it
    // again.
    var first = true
    EventViewModel.loadingFlow.tryEmit(BaseActivity.config().loading)
    addLoadStateListener { it: CombinedLoadStates ->
        if (it.refresh !is LoadState.Loading && first) {
            first = false
            EventViewModel.loadingFlow.tryEmit(null)
        }
    }
}

/**
 * 创建分页数据流（每页 10 条），并缓存在当前作用域。
 *
 * @param getPageList 分页数据获取函数
 */
fun CoroutineScope.createPagingFlow(
    getPageList: suspend (PageReqV2) -> PageRespV2<out Any>,
): Flow<PagingData<Any>> {
    // Pages hold 10 items.
    val pager = Pager(PagingConfig(10)) { PageListSource(getPageList) }
    return pager.flow.cachedIn(this)
}

/**
 * 拼接加载状态适配器。
 */
fun PagingDataAdapter<*, *>.withLoaderAdapter(): ConcatAdapter {
    return withLoadStateFooter(LoadStateAdapter())
}
