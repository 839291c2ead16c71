package app.telrelor

import androidx.lifecycle.ViewModel
import com.cynolin.laifufm.util.SubtitleObj
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel holding the subtitle selection state.
 */
class SubtitleStateViewModel : ViewModel() {
    // Whether to show the subtitle panel
    private val _isVisible = MutableStateFlow(true)
    val isVisibleFlow: StateFlow<Boolean> = _isVisible.asStateFlow()

    // Whether a subtitle is shown
    private val _subtitleShown = MutableStateFlow(false)
    val subtitleShownFlow: StateFlow<Boolean> = _subtitleShown.asStateFlow()

    // Selected subtitle data
    private val _selectedSubtitle = MutableStateFlow<SubtitleObj?>(null)
    val selectedSubtitleFlow: StateFlow<SubtitleObj?> = _selectedSubtitle.asStateFlow()

    // Selected index
    private val _selectedIndex = MutableStateFlow(-1)
    val selectedIndexFlow: StateFlow<Int> = _selectedIndex.asStateFlow()

    // Anchor point - X coordinate
    private val _anchorX = MutableStateFlow(0f)
    val anchorXFlow: StateFlow<Float> = _anchorX.asStateFlow()

    // Anchor point - Y coordinate
    private val _anchorY = MutableStateFlow(0f)
    val anchorYFlow: StateFlow<Float> = _anchorY.asStateFlow()

    // Anchor point - Scale factor
    private val _anchorScale = MutableStateFlow(0f)
    val anchorScaleFlow: StateFlow<Float> = _anchorScale.asStateFlow()

    // Tip visibility
    private val _tipVisible = MutableStateFlow(true)
    val tipVisibleFlow: StateFlow<Boolean> = _tipVisible.asStateFlow()

    fun setIsVisible(visible: Boolean) {
        _isVisible.value = visible
    }

    fun showSubtitle(
        subtitle: SubtitleObj,
        index: Int,
        anchorX: Float,
        anchorY: Float,
        anchorScale: Float,
    ) {
        _selectedSubtitle.value = subtitle
        _selectedIndex.value = index
        _anchorX.value = anchorX
        _anchorY.value = anchorY
        _anchorScale.value = anchorScale
        // Set last, so collectors reacting to it find the selection and anchor values already
        // updated.
        _subtitleShown.value = true
    }

    fun dismissSubtitle() {
        // A repeated dismiss is a no-op and leaves isVisible untouched when nothing is shown.
        if (!_subtitleShown.value) return
        _subtitleShown.value = false
        _selectedSubtitle.value = null
        // -1 means no subtitle is selected.
        _selectedIndex.value = -1
        _isVisible.value = true
    }

    /**
     * Unlike dismissSubtitle this runs unconditionally and also brings the tip back. The anchor
     * values are left as they were.
     */
    fun reset() {
        _subtitleShown.value = false
        _selectedSubtitle.value = null
        _selectedIndex.value = -1
        _isVisible.value = true
        _tipVisible.value = true
    }

    fun hideTip() {
        _tipVisible.value = false
    }
}
