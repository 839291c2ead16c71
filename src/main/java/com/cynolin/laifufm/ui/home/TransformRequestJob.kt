/*
 * Asks the home pager to request a transform. The Unit argument carries no data.
 */
package com.cynolin.laifufm.ui.home

internal class TransformRequestJob(
    private val homeFragment: HomeFragment
) {
    suspend operator fun invoke(unit: Unit) {
        homeFragment.binding2.pager.requestTransform()
    }
}
