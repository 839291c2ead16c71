/*
 * Acts on shared program strings only when channelId is 0: opens the program, waits 100 ms, then
 * resets the card index.
 */
package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class SearchFlowCollector(private val outer: HomeViewModel3) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (outer.channelId != 0) return
        outer.openShareProgram(value)
        delay(100)
        // jump back to the first card
        outer.cardIndexFlow.emit(0)
    }
}
