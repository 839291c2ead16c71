/*
 * On each emitted signal, reloads from card 4, but only while the shared card index equals this
 * view model's channelId.
 */
package com.cynolin.laifufm.ui.home

import kotlinx.coroutines.flow.FlowCollector

class PageSelectionCollector(private val outer: HomeViewModel3) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (HomeViewModel3.getCardIdxFlow().value == outer.channelId) {
            outer.reloadFromCard(4)
        }
    }
}
