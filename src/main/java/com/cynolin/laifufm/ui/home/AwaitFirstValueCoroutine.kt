/*
 * Suspends until the channel-id flow from HomeViewModel3 yields a value, then returns that first
 * value.
 */
package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/** 等待流的第一个值并返回. */
internal class AwaitFirstValueCoroutine : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // first() stops collecting after one value and throws NoSuchElementException if the flow
        // completes without emitting.
        return HomeViewModel3.getChannelIdFlow().first()
    }
}
