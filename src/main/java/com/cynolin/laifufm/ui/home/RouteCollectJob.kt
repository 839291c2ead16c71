/*
 * Hands every deep-link program play request to a RouteToAppCollector that is bound to the home
 * fragment.
 */
package com.cynolin.laifufm.ui.home

import com.cynolin.laifufm.ui.web.DeepLinkRouter
import kotlinx.coroutines.CoroutineScope

internal class RouteCollectJob(
    private val homeFragment: HomeFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        DeepLinkRouter.programFlow.collect(RouteToAppCollector(homeFragment))
    }
}
