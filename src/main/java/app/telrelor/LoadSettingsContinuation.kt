/*
 * Fetches the coffee settings and copies them into Compose states: the settings object, both tag
 * lists and the duration index, then sets the loaded flag. A non-null loading provider is emitted
 * on EventViewModel.falseFlow before the request, and null is emitted afterward.
 */
package app.telrelor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.lifecycle.fragment.CoroutineContextProvider
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.util.CoffeeSettings
import com.cynolin.laifufm.util.TagItem
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Loads the coffee settings and fills the given states; the duration falls back to the
 * default choice when none is selected.
 */
suspend fun CoroutineScope.loadSettings(
    loading: CoroutineContextProvider?,
    onError: (Exception) -> Unit,
    posTags: SnapshotStateList<TagItem>,
    negTags: SnapshotStateList<TagItem>,
    settingsState: MutableState<CoffeeSettings?>,
    durationIndexState: MutableIntState,
    loadedState: MutableState<Boolean>,
) {
    try {
        try {
            if (loading != null) {
                EventViewModel.falseFlow.emit(loading)
            }
            val valResult = ProgramApi.getCoffeeSettings()
            settingsState.writeSettings(
                beanSettings = valResult
            )
            // addAll appends, so tags from an earlier call stay in the lists unless the caller
            // clears them.
            posTags.addAll(valResult.posTags.tags)
            negTags.addAll(valResult.negTags.tags)
            durationIndexState.writeCountAlt(valResult.durationSetting.selectedChoiceIdx ?: valResult.durationSetting.defaultChoiceIdx)
            // Reached only after every earlier write succeeds, so an exception leaves this flag
            // untouched.
            loadedState.setLoading_ToVM(true)
        } catch (it: Exception) {
            // Rethrows if the scope was cancelled, so cancellation never reaches onError.
            ensureActive()
            onError.invoke(it)
        }
    } finally {
        // Runs after success, error or cancellation, clearing the loading value emitted above.
        if (loading != null) {
            EventViewModel.falseFlow.emit(null)
        }
    }
}
