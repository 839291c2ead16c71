package app.telrelor

import androidx.compose.runtime.MutableState
import app.lifecycle.fragment.CoroutineContextProvider
import app.lifecycle.fragment.show
import app.ui.UiFactory.errorToastText
import com.cynolin.laifufm.api.ProgramApi
import com.cynolin.laifufm.util.TagItem
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Validates the entered text together with [tags]. Sensitive input shows the server's error toast;
 * otherwise the returned tags (or [tags] if none came back) go to [onTagsValidated] and
 * [visibleState] is set to false.
 */
suspend fun CoroutineScope.loadTags(
    loading: CoroutineContextProvider?,
    onError: (Exception) -> Unit,
    tags: List<TagItem>,
    onTagsValidated: (List<TagItem>) -> Unit,
    visibleState: MutableState<Boolean>,
    inputState: MutableState<String>,
) {
    try {
        try {
            if (loading != null) {
                EventViewModel.falseFlow.emit(loading)
            }
            val valResult = ProgramApi.validateInput(
                content = inputState.readSettingsText(),
                tags = tags,
            )
            // Sensitive input leaves the sheet visible; a toast shows only when the server sent
            // error text.
            if (valResult.isSensitive()) {
                valResult.errorToast?.let {
                    errorToastText(it).show()
                }
            } else {
                // A null tag list from the server falls back to the tags that were sent.
                onTagsValidated.invoke(valResult.tags ?: tags)
                visibleState.value = false
            }
        } catch (it: Exception) {
            // Rethrows if this scope was cancelled, so a cancellation is never reported to onError
            // as a failure.
            ensureActive()
            onError.invoke(it)
        }
    } finally {
        // Runs on success, failure and cancellation, so the loading indicator is always cleared.
        if (loading != null) {
            EventViewModel.falseFlow.emit(null)
        }
    }
}
