package app.ui

import p3.f0_2
import p3.g0_2

/**
 * 子类实现 [loadValue] 返回加载结果。
 * 加载时抛出的异常由本基类捕获，交给 [onError] 后返回 Error 结果。
 *
 * 用 Any? 把业务类型完全抹平。
 */
abstract class BaseStateResolver : f0_2() {

  /**
   * Final so every load passes through the catch; Throwables that are not Exceptions still
   * propagate.
   */
  final override suspend fun g(input: f0_2.a_2): f0_2.b_2 =
    try {
      loadValue(input)
    } catch (e: Exception) {
      onError(e)
      f0_2.b_2.a_2(e)
    }

  /**
   * A null version gives null; a missing page passes two nulls to buildResult.
   */
  override fun d(state: g0_2): Any? {
    val versionId = state.c() ?: return null
    val cached = state.b(versionId.toInt())
    return buildResult(cached?.k(), cached?.j())
  }

  /**
   * 真正的加载逻辑，返回加载结果；可以是任何 suspend 调用。
   * 异常会被基类捕获并传给 [onError]，基类返回 Error 结果。
   */
  abstract suspend fun loadValue(input: f0_2.a_2): f0_2.b_2

  /**
   * 由 [d] 找到的那一页的两个 key 得出结果；找不到该页时两个参数都为 null。
   */
  abstract fun buildResult(value: Any?, meta: Any?): Any?

  /** 异常兜底钩子——可以写日志。默认空实现。 */
  open fun onError(err: Exception) {}
}
