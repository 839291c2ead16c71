/*
 * When the fragment has a current program id, asks the adapter to schedule a highlight for it;
 * otherwise nothing happens.
 */
package com.cynolin.laifufm.ui.home

/** 有当前节目 id 时交给列表适配器处理. */
internal class ResumePositionAction(
    private val fragment: HomeFragment,
) : suspend (Unit) -> Unit {
    override suspend fun invoke(value: Unit) {
        // A null program id returns early, so no highlight is scheduled.
        val programId = HomeFragment.getCurrentProgramId(fragment) ?: return
        HomeFragment.getAdapter(fragment).scheduleHighlight(programId, true)
    }
}
