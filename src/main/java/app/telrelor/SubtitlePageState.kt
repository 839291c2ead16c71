package app.telrelor

import android.view.View
import androidx.compose.runtime.Composable
import com.github.dravedor.utils.ui.BaseActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The home card's host-ball view, which the subtitle page draws as its background. */
object HostBallHolder {
    private var view: WeakReference<View>? = null

    fun set(v: View?) {
        view = v?.let { WeakReference(it) }
    }

    fun currentView(): View? = view?.get()
}

/** Content shown over the subtitle page; back and a track change close it first. */
object SubtitleOverlay {
    private val current = MutableStateFlow<(@Composable () -> Unit)?>(null)
    val state: StateFlow<(@Composable () -> Unit)?> get() = current

    fun show(content: @Composable () -> Unit) {
        current.value = content
    }

    fun dismiss() {
        current.value = null
    }
}

@Composable
fun SubtitleOverlayPanel(content: @Composable () -> Unit) = content()

/** Whether the subtitle page is up, so a track change can take it away. */
object SubtitlePageState {
    private var shown = false

    fun markShown() {
        shown = true
    }

    /** The page leaves on a track change unless the paragraph-pick screen is open over it. */
    fun shouldLeaveOnTrackChange(): Boolean = shown && !TelreLorSelectSession.isShown

    /** Back leads somewhere only when an activity lies under the current one. */
    fun canNavigateBack(): Boolean = !BaseActivity.currentActivity().isTaskRoot
}
