package app.ui

import androidx.paging.PagingSource
import androidx.paging.PagingState

/**
 * 子类实现 [loadValue] 返回加载结果。
 * 加载时抛出的异常由本基类捕获，交给 [onError] 后返回 Error 结果。
 *
 * 用 Any? 把业务类型完全抹平。
 */
abstract class BaseStateResolver<K : Any, V : Any> : PagingSource<K, V>() {

  /**
   * Final so every load passes through the catch; Throwables that are not Exceptions still
   * propagate.
   */
  final override suspend fun load(input: LoadParams<K>): LoadResult<K, V> =
    try {
      loadValue(input)
    } catch (e: Exception) {
      onError(e)
      LoadResult.Error(e)
    }

  /**
   * A null version gives null; a missing page passes two nulls to buildResult.
   */
  override fun getRefreshKey(state: PagingState<K, V>): K? {
    val versionId = state.anchorPosition ?: return null
    val cached = state.closestPageToPosition(versionId)
    return buildResult(cached?.prevKey, cached?.nextKey)
  }

  /**
   * 真正的加载逻辑，返回加载结果；可以是任何 suspend 调用。
   * 异常会被基类捕获并传给 [onError]，基类返回 Error 结果。
   */
  abstract suspend fun loadValue(input: LoadParams<K>): LoadResult<K, V>

  /**
   * 由 [getRefreshKey] 找到的那一页的两个 key 得出结果；找不到该页时两个参数都为 null。
   */
  abstract fun buildResult(value: K?, meta: K?): K?

  /** 异常兜底钩子——可以写日志。默认空实现。 */
  open fun onError(err: Exception) {}
}
