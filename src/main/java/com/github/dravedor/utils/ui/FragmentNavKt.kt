/*
 * Commits fragment transactions into a container with theme-supplied custom animations, and tags
 * each fragment with its hash code as a string.
 */
package com.github.dravedor.utils.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.theme.ThemeProvider

fun FragmentManager.addFragment(
    frag: Fragment,
    containerId: Int,
    backStack: Boolean = true,
    removeCurrent: Boolean = true,
    enterAnim: Int = ThemeProvider.animations.enter,
    exitAnim: Int = ThemeProvider.animations.exit,
    popEnterAnim: Int = ThemeProvider.animations.popEnter,
    popExitAnim: Int = ThemeProvider.animations.popExit
) {
    val transaction = beginTransaction()
    // Read before the add, so it is the last fragment the manager already holds, in whatever
    // container; it is null when the manager is empty.
    val last = fragments.lastOrNull()
    transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim).add(containerId, frag, frag.hashCode().toString())
    last?.let {
        if (removeCurrent) transaction.remove(it)
    }
    // The first fragment gets no back-stack entry, so back cannot pop it and leave the container
    // empty; popping a later entry undoes both the add and the remove.
    if (backStack && last != null) {
        transaction.addToBackStack(null)
    }
    transaction.commit()
}

fun FragmentManager.replaceFragment(
    frag: Fragment,
    containerId: Int,
    enterAnim: Int = ThemeProvider.animations.enter,
    exitAnim: Int = ThemeProvider.animations.exit,
    popEnterAnim: Int = ThemeProvider.animations.popEnter,
    popExitAnim: Int = ThemeProvider.animations.popExit
) {
    // Swaps out the container's fragments with no back-stack entry, so back cannot restore them.
    val transaction = beginTransaction()
    transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim).replace(containerId, frag, frag.hashCode().toString())
    transaction.commit()
}
