/*
 * Stores each deep-link play request as pending in the home view model, then resets the router
 * flow to null to mark the request consumed.
 */
package com.cynolin.laifufm.ui.home

import app.ui.AppLogger
import com.cynolin.laifufm.ui.web.DeepLinkRouter
import kotlinx.coroutines.flow.FlowCollector

internal class RouteToAppCollector(
    private val homeFragment: HomeFragment
) : FlowCollector<DeepLinkRouter.ProgramPlayRequest?> {
    override suspend fun emit(request: DeepLinkRouter.ProgramPlayRequest?) {
        if (request == null) return
        AppLogger.logVerbose(HomeFragment.getTagName(homeFragment), "RouteToApp")
        // An inactive fragment returns before the reset, which leaves the request in the flow.
        if (HomeFragment.checkInactive(homeFragment)) return
        homeFragment.viewModel.state.setPendingRequest(request)
        DeepLinkRouter.programFlow.tryEmit(null)
    }
}
