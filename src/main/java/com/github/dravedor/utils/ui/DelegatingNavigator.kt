/*
 * Forwards each Navigator call to a wrapped navigator and wires a PageEvents' three flows to the
 * matching handlers through bindFlow.
 */
package com.github.dravedor.utils.ui

import androidx.fragment.app.Fragment
import com.github.dravedor.utils.ext.LaunchParams
import kotlinx.coroutines.flow.Flow

interface DelegatingNavigator : Navigator {
    val navigator: Navigator

    override fun peBackPressed(u: Unit) = navigator.peBackPressed(u)
    /**
     * Hands the wrapped navigator this interface's own peStartFrag as the starter, so an override
     * of peStartFrag here decides where plain fragments go.
     */
    override fun peNavigate(lp: LaunchParams, startFrag: (Fragment) -> Unit) = navigator.peNavigate(lp, ::peStartFrag)
    override fun peFinish(u: Unit) = navigator.peFinish(u)
    override fun <T> bindFlow(flow: Flow<T>, cb: (T) -> Unit) = navigator.bindFlow(flow, cb)
    override fun peStartFrag(frag: Fragment) = navigator.peStartFrag(frag)

    fun bindEvents(pe: PageEvents) {
        bindFlow(pe.backPressed, ::peBackPressed)
        bindFlow(pe.navigate, ::peNavigate)
        bindFlow(pe.finish, ::peFinish)
    }
}
