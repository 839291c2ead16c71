package com.github.dravedor.utils.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * 事件 ViewModel 基类。
 *
 * 协程作用域跟随 ViewModel 生命周期。
 */
abstract class EventViewModel : ViewModel(), EventFlowHost {
    override val scope: CoroutineScope
        get() = viewModelScope

    /**
     * 在 [dsp] 上收集事件流，每个事件回调 [block]。
     * [block] 抛出的异常交给 [exceptionHandler] 处理，收集继续进行。
     */
    fun collectEvent(
        flow: Flow<Any?>,
        dsp: CoroutineDispatcher = Dispatchers.Default,
        block: suspend (Any?) -> Unit
    ): Job {
        // Collection ends when the ViewModel is cleared and viewModelScope is cancelled.
        return viewModelScope.launch(dsp) {
            flow.collect { value ->
                runCatching {
                    block(value)
                }.onFailure { if (it is CancellationException) throw it }
                    .onFailure(exceptionHandler)
            }
        }
    }

    /**
     * These flows are process-wide, so every instance and caller shares the same streams.
     */
    companion object : EventFlowHost, ComponentBackground {

        val nullSignal = createStateFlow<Any?>(null)

        /** Toasts (ToastUtil) for the started activity to show. */
        val toastFlow = createEventFlow(true)

        /**
         * Loading overlays: a CoroutineContextProvider shows its overlay in the started activity,
         * null hides it.
         */
        val loadingFlow = createEventFlow(false)

        /** LaunchParams for the started activity to open. */
        val navigationFlow = createEventFlow(false)

        override val eventFlow = asEventFlow()

        override val actionFlow = asEventFlow()

        override val resultFlow = asEventFlow()
    }
}
