package app.home2

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Activity-wide flag that a page's first load is still running (RecommendFragment sets it inside
 * ComposeAct while the collection list loads its first page).
 */
class LoadingStateViewModel : ViewModel() {
    private val loadingFlow = MutableStateFlow(false)
    val loading: StateFlow<Boolean> get() = loadingFlow

    fun setLoading(isLoading: Boolean) {
        loadingFlow.value = isLoading
    }
}
