/*
 * Runs a delayed check on host states. An enabled state sets the flag and pending states and ends.
 * If the flag is set and active is true, it waits 60 ms and calls onCheck(false) if the state is
 * still not enabled.
 */
package app.host

import g0.H0_2
import g0.g2_2
import kotlinx.coroutines.delay

class DelayedCheckCoroutine(
    private val active: Boolean,
    private val onCheck: Function1<Any?, Any?>,
    private val enabledState: g2_2,
    private val flagState: H0_2,
    private val pendingState: H0_2,
) {

    suspend fun run() {
        if (CustomHostFrag.isEnabledState(enabledState)) {
            CustomHostFrag.setFlagState(flagState, true)
            CustomHostFrag.updateFlagState(pendingState, true)
            return
        }
        if (!CustomHostFrag.isFlagSet(flagState) || !active) {
            return
        }
        delay(60)
        // The enabled state is read again because it may change during the delay; active is a
        // constructor value and stays fixed.
        if (!CustomHostFrag.isEnabledState(enabledState) && active) {
            onCheck(false)
        }
    }

}
