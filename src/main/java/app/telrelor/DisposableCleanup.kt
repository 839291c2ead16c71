/*
 * On effect disposal, clears the held subtitle screen and the TelreLor cache.
 */
package app.telrelor

import androidx.compose.runtime.DisposableEffectResult

class DisposableCleanup : DisposableEffectResult {

    override fun dispose() {
        SubtitleScreenHolder.set(null)
        TelreLorCache.clear()
    }
}
