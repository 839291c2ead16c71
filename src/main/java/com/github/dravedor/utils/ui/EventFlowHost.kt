/*
 * Helpers for types that create shared and state flows and push values into them. Emissions first
 * try the non-suspending tryEmit. If the buffer is full, they fall back to a coroutine in scope,
 * which is the app-wide scope unless it is overridden.
 */
package com.github.dravedor.utils.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Mixin providing Flow creation and emission capabilities.
 */
interface EventFlowHost {
    val scope: CoroutineScope get() = appScope

    /**
     * There is no replay, so late collectors miss earlier events. A conflated flow buffers one
     * value, otherwise up to 500. Overflow drops the oldest value, so tryEmit on these flows does
     * not fail.
     */
    fun createEventFlow(conflated: Boolean): MutableSharedFlow<Any?>
        = MutableSharedFlow(
            replay = 0,
            extraBufferCapacity = if (conflated) 1 else 500,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    fun <T> SharedFlow<T>.emitSafely(value: T) {
        // The cast throws ClassCastException when the receiver is not backed by a
        // MutableSharedFlow.
        val flow = this as MutableSharedFlow<T>
        if (!flow.tryEmit(value)) {
            // With a full SUSPEND buffer, emit waits inside scope for collectors to free space, so
            // the caller itself never suspends.
            scope.launch { flow.emit(value) }
        }
    }

    fun asEventFlow(
        replay: Int = 0,
        extraBufferCapacity: Int = 0,
        onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
    ): MutableSharedFlow<Any?> {
        return MutableSharedFlow(replay, extraBufferCapacity, onBufferOverflow)
    }

    fun <T> createStateFlow(value: T): MutableStateFlow<T> {
        return MutableStateFlow(value)
    }

    fun <T> StateFlow<T>.emitTo(value: T) {
        (this as MutableStateFlow<T>).tryEmit(value)
    }

}
