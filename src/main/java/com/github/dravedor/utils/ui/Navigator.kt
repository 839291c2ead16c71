package com.github.dravedor.utils.ui

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.lifecycle.fragment.FragmentFinisher
import app.theme.ThemeProvider
import com.github.dravedor.utils.ext.LaunchParams
import kotlinx.coroutines.flow.Flow

/**
 * Page navigation: open the page of a LaunchParams, show a fragment, finish, go back.
 * ActivityHost does it for an activity, FragmentNavigator for a page; pages (BaseFragment,
 * BaseBottomSheetDialog) hand their calls to a FragmentNavigator through DelegatingNavigator.
 */
interface Navigator {
    fun peBackPressed(u: Unit)

    /** Opens the page of [lp]; a plain fragment goes to [startFrag], a dialog is shown. */
    fun peNavigate(lp: LaunchParams, startFrag: (Fragment) -> Unit = ::peStartFrag)

    fun peFinish(u: Unit)

    fun <T> bindFlow(flow: Flow<T>, cb: (T) -> Unit)

    fun peStartFrag(frag: Fragment)

    fun navigate(lp: LaunchParams) = peNavigate(lp)

    /** Starts the activity of [lp] (its registered activity or intent). */
    fun startAct(lp: LaunchParams) = peNavigate(lp)

    fun popPage() = peFinish(Unit)

    companion object {
        /** Opens the page of [lp] from an activity or a page. */
        fun navigate(host: Any, lp: LaunchParams) {
            when (host) {
                is Navigator -> host.navigate(lp)
                is FragmentActivity -> ActivityHost(host).peNavigate(lp)
                is Fragment -> FragmentNavigator(host).peNavigate(lp)
                is Activity -> ThemeProvider.navigator.startAct(lp, context = host)
            }
        }

        /** Closes [frag]: pops it, or finishes its activity when it is the last page. */
        fun back(frag: Fragment) = FragmentFinisher.finish(frag)
    }
}
