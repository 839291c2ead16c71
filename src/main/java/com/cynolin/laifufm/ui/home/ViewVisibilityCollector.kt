/*
 * Hides a group of text views when a boolean flow emits true and restores their earlier visibility
 * on false, keeping the snapshot in a shared Ref.
 */
package com.cynolin.laifufm.ui.home

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

class ViewVisibilityCollector(
    private val fragment: HomeFragment,
    private val savedVisibility: Ref.ObjectRef<List<Boolean>?>,
    private val views: Array<TextView>
) : FlowCollector<Boolean> {
    override suspend fun emit(hide: Boolean) {
        setViewsVisibility(hide)
    }

    suspend fun setViewsVisibility(hide: Boolean) {
        // Emissions while the fragment is inactive are dropped, leaving views and snapshot
        // unchanged.
        if (HomeFragment.checkInactive(fragment)) return
        if (hide) {
            // The snapshot stores VISIBLE as true and everything else as false, so [VISIBLE,
            // INVISIBLE] restores as [VISIBLE, GONE].
            savedVisibility.element = views.map { it.visibility == View.VISIBLE }
            views.forEach { it.visibility = View.GONE }
        } else {
            // Restoring reads the snapshot by index, so a prior hide must have stored it.
            views.forEachIndexed { index, view ->
                view.visibility = if (savedVisibility.element!![index]) View.VISIBLE else View.GONE
            }
        }
    }
}
