/*
 * Holds the current error-report config in a StateFlow and decides whether the signed-in uid falls
 * in the gray set. setConfig replaces the whole value. isCurrentUidInGray reads the latest value
 * on every access and uses its reportNums as the allowed last digits.
 */
package app.ui

import com.cynolin.laifufm.util.PlayerErrorReportConfig
import com.cynolin.laifufm.util.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow

object SwitchConfigCenter {
    val configState = MutableStateFlow(PlayerErrorReportConfig())

    fun setConfig(config: PlayerErrorReportConfig) {
        configState.value = config
    }

    val isCurrentUidInGray: Boolean
        get() = isUidInGray(configState.value.reportNums)


    fun isUidInGray(uid: List<Int>?): Boolean {
        AppLogger.logInfo("SwitchConfigCenter", "isUidInGray: $uid")
        if (!uid.isNullOrEmpty()) {
            AppLogger.logInfo("SwitchConfigCenter", "isUidInGray: ${uid.joinToString(" ")}")
            val userId = UserProfile.uid
            // A zero or negative uid is never in gray, even when the list is non-empty.
            if (userId <= 0) {
                return false
            }
            // The last decimal digit of the uid selects the gray bucket
            val useId: Long = userId % 10
            // For example, uid 1234 gives 4, so it is in gray if the list is [4, 7] and not if the
            // list is [1, 2].
            return uid.contains(useId.toInt())
        }
        return false
    }
}
