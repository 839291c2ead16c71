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

    // Whether the subtitle page follows the playing line
    private val _autoScroll = MutableStateFlow(true)
    val autoScroll: StateFlow<Boolean> = _autoScroll.asStateFlow()

    // The play/share bubble of the subtitle page: the row it belongs to, and where it was opened
    // (press x, row top and bottom, in root coordinates)
    private val _menuVisible = MutableStateFlow(false)
    val menuVisible: StateFlow<Boolean> = _menuVisible.asStateFlow()
    private val _menuItem = MutableStateFlow<SubtitleObj?>(null)
    val selectedItem: StateFlow<SubtitleObj?> = _menuItem.asStateFlow()
    private val _menuIndex = MutableStateFlow(-1)
    val selectedIndex: StateFlow<Int> = _menuIndex.asStateFlow()
    private val _selectedTop = MutableStateFlow(0f)
    val selectedTop: StateFlow<Float> = _selectedTop.asStateFlow()
    private val _selectedBottom = MutableStateFlow(0f)
    val selectedBottom: StateFlow<Float> = _selectedBottom.asStateFlow()
    private val _pressX = MutableStateFlow(0f)
    val pressX: StateFlow<Float> = _pressX.asStateFlow()

    // Set when the list should scroll to the playing line once more, e.g. for a new program
    private val _scrollRequested = MutableStateFlow(false)
    val scrollRequested: StateFlow<Boolean> = _scrollRequested.asStateFlow()

    fun setAutoScroll(enabled: Boolean) {
        _autoScroll.value = enabled
    }

    fun onScrollHandled() {
        _scrollRequested.value = false
    }

    fun showMenu(index: Int, item: SubtitleObj, x: Float, top: Float, bottom: Float) {
        _menuItem.value = item
        _menuIndex.value = index
        _pressX.value = x
        _selectedTop.value = top
        _selectedBottom.value = bottom
        // Set last, like showSubtitle, so the bubble finds its row and position already set.
        _menuVisible.value = true
    }

    fun dismissMenu() {
        _menuVisible.value = false
        _menuItem.value = null
        _menuIndex.value = -1
    }

    /** A new program: no bubble, follow the playing line, and scroll to it once. */
    fun resetForNewPlayback() {
        dismissMenu()
        _autoScroll.value = true
        _scrollRequested.value = true
    }
}
