package com.github.dravedor.utils.ui

import app.lifecycle.fragment.defaultExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * 应用级 Scope，使用 SupervisorJob。
 */
val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + defaultExceptionHandler())

/**
 * 全局异常处理器，把异常交给当前 Activity 显示（[BaseActivity.showError]）。
 */
val exceptionHandler: (Throwable) -> Unit = { e ->
    BaseActivity.showError(e)
}
