/*
 * Subclasses register factories per LaunchParams class: fragments, intents, option bundles and
 * callback targets. Every lookup uses the runtime class of the params. A request becomes a
 * fragment when a fragment factory is registered. Otherwise it is launched, through a callback
 * target if one is registered, or else through an intent started for result. Each actual launch
 * runs inside dispatchLaunch, so subclasses decide when, or whether, the block runs.
 */
package com.github.dravedor.utils.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.github.dravedor.utils.ext.LaunchParams
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.requestCodeFor
import app.lifecycle.fragment.showMessage
import app.lifecycle.fragment.startActivityWithCallback
import app.lifecycle.fragment.startFragmentWithCallback
import kotlin.reflect.KClass

abstract class LaunchNavigator {

    abstract fun intentFactories(): HashMap<KClass<*>, (LaunchParams) -> Intent?>
    abstract fun bundleFactories(): HashMap<KClass<*>, (LaunchParams) -> Bundle?>
    abstract fun callbackFactories(): HashMap<KClass<*>, KClass<*>>
    abstract fun fragmentFactories(): HashMap<KClass<*>, () -> Fragment>

    /** Extension point for subclasses to wrap launch calls. */
    abstract fun dispatchLaunch(params: LaunchParams, block: () -> Unit)

    // ---- Fragment creation --------------------------------------------------

    /** Create a Fragment for the given params, or null if not registered as Fragment. */
    fun createFragment(params: LaunchParams): Fragment? {
        // The lookup matches the exact runtime class, so a subclass of registered params needs its
        // own entry.
        val factory = fragmentFactories()[params::class] ?: return null
        return ActivityUtils.createFragment(factory, params)
    }

    /** Get a Fragment from a registered factory, or launch the params and return null. */
    fun getFragment(lp: LaunchParams, ctx: Context): Fragment? {
        val frag = createFragment(lp)
        if (frag != null) return frag
        // No fragment is passed, so a callback launch starts from ctx, and an intent launch needs
        // ctx to be a FragmentActivity.
        startAct(lp, context = ctx); return null
    }

    /** Get a Fragment from a registered factory from a fragment, or launch the params and return null. */
    fun getFragmentFrom(lp: LaunchParams, frag: Fragment): Fragment? {
        val fragment = createFragment(lp)
        if (fragment != null) return fragment
        // Passing frag sends results back to that fragment, and the context defaults to frag's own
        // context.
        startAct(lp, frag)
        return null
    }

    // ---- Launch (with / without callback) -----------------------------------

    fun startAct(
        params: LaunchParams,
        fragment: Fragment? = null,
        context: Context = fragment!!.requireContext(),
    ) {
        // A registered callback target takes priority; only params without one go to the intent
        // path.
        val callback = callbackFactories()[params::class]
        if (callback == null) {
            launchIntent(params, fragment, context); return
        }
        // The bundle is built before dispatchLaunch, outside the block that subclasses may defer.
        val bundle = bundleFactories()[params::class]?.invoke(params)
        dispatchLaunch(params) {
            if (fragment != null) fragment.startFragmentWithCallback(callback, params, bundle)
            else context.startActivityWithCallback(callback, params, bundle)
        }
    }

    fun launchIntent(params: LaunchParams, fragment: Fragment?, context: Context) {
        // Params with no intent factory, or a factory that returns null, end here with no launch
        // and no message.
        val intentFactory = intentFactories()[params::class] ?: return
        val intent = intentFactory(params) ?: return
        // An intent that no installed activity can handle shows a message instead of being
        // started.
        if (intent.resolveActivity(context.packageManager) == null) {
            context.showMessage("No activity for ${params.javaClass}", false); return
        }
        val bundle = bundleFactories()[params::class]?.invoke(params)
        // The request code is derived from the params class, so launches of the same params type
        // share one code.
        val requestCode = requestCodeFor(params::class)
        dispatchLaunch(params) {
            if (fragment != null) fragment.startActivityForResult(intent, requestCode, bundle)
            else (context as FragmentActivity).startActivityForResult(intent, requestCode, bundle)
        }
    }
}
