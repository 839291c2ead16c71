package com.github.dravedor.utils.ui

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Process-wide event streams of the component layer.
 */
interface ComponentBackground {
    val eventFlow: MutableSharedFlow<Any?>
    val actionFlow: MutableSharedFlow<Any?>
    val resultFlow: MutableSharedFlow<Any?>
}
