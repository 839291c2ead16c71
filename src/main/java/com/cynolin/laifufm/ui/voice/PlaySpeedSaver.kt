package com.cynolin.laifufm.ui.voice

import com.cynolin.laifufm.api.UserApi
import com.cynolin.laifufm.util.LocalData

/**
 * Sends speed to UserApi.updatePlaySpeed. Any exception is absorbed by runCatching. Only on
 * success it may clear the saved playSpeedDirty flag.
 */
private class PlaySpeedSaver(private val speed: Float) {
    suspend fun run() {
        runCatching { UserApi.updatePlaySpeed(speed) }.onSuccess {
            val hint = LocalData.saveHintFlow.value
            // The flag is cleared only if the stored launch default still equals this speed. For
            // example, if defaultPlaySpeedOnLaunch is 1.5 when a save of 1.25 succeeds, the flag
            // stays set.
            if (hint.playSpeedDirty && hint.defaultPlaySpeedOnLaunch == speed) {
                LocalData.updateSaveHint { clearPlaySpeedDirty(this) }
            }
        }
    }

    companion object {
        private fun clearPlaySpeedDirty(hint: LocalData.SaveHint) {
            hint.playSpeedDirty = false
        }
    }
}
