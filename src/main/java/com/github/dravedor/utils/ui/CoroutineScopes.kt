package com.github.dravedor.utils.ui

import helpers.defaultExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * 应用级 Scope，使用 SupervisorJob。
 */
val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultExceptionHandler())

/**
 * 全局异常处理器，把异常发送到 [EventViewModel.falseFlow]。
 */
val exceptionHandler: (Throwable) -> Unit = { e ->
    EventViewModel.emitSafely(EventViewModel.falseFlow, e)
}
