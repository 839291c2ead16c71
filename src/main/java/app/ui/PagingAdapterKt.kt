package app.ui

import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import p3.B_2
import p3.T_2
import p3.U_2
import p3.V_2
import p3.X_2
import p3.h_2
import p3.m_2

/**
 * 绑定空视图，当数据为空且不在加载中时显示，否则隐藏。
 *
 * @param emptyView 空状态视图
 * @param otherViews 其他需要联动隐藏/显示的视图（如 RecyclerView）
 */
fun X_2.bindEmptyView(emptyView: View, vararg otherViews: View) {
    // Stays hidden until the first state callback decides.
    emptyView.visibility = View.GONE
    f { it: m_2 ->
        updateEmptyState(emptyView, otherViews, it)
    }
}

private fun X_2.updateEmptyState(
    emptyView: View,
    otherViews: Array<out View>,
    it: m_2
) {
    // During a B_2.b_2 state the empty view stays hidden even when itemCount is 0.
    val isRefresh = it.d() is B_2.b_2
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
fun X_2.collectLoadStates(scope: CoroutineScope, dataFlow: Flow<V_2>, watchLoads: Boolean = true) {
    if (watchLoads) startLoadWatch()
    scope.launch {
        // A newly emitted value cancels a k() call still running for the previous one.
        dataFlow.collectLatest { pagingData ->
            k(pagingData)
        }
    }
}

/**
 * 通过 [EventViewModel] 发出加载事件，首次不再处于加载中时清除。
 */
fun X_2.startLoadWatch() {
    // Captured by the listener so the event clears only once; later B_2.b_2 states do not raise it
    // again.
    var first = true
    EventViewModel.refresh(EventViewModel.nullSignal, LoadingEvent())
    f { it: m_2 ->
        if (it.d() !is B_2.b_2 && first) {
            first = false
            EventViewModel.refresh(EventViewModel.nullSignal, null)
        }
    }
}

/**
 * 创建分页数据流（每页 10 条），并缓存在当前作用域。
 *
 * @param getPageList 分页数据获取函数
 */
fun CoroutineScope.createPagingFlow(
    getPageList: Function2<*, *, *>,
): Flow<*> {
    // Pages hold 10 items.
    val pager = T_2<Int, Any>(U_2(10)) { PageKeyedRemoteMediator(getPageList) }
    return h_2.a(pager.a(), this)
}

/**
 * 拼接加载状态适配器。
 */
fun X_2.withLoaderAdapter(): ConcatAdapter {
    return l(LoadMoreAdapter())
}
