/*
 * Renders one row of a lazy subtitle list and wires up its gestures. Each row records its layout
 * coordinates, so that a long press can pass the row's vertical span and horizontal centre in root
 * coordinates to the view model's showSubtitle. A tap dismisses that popup, calls onShare with the
 * line's start time, makes the view model visible and reports a mode switch. A row is highlighted
 * as current only while translation is active and its index matches the current one, and the row
 * at defaultOffset is flagged as the user's current subtitle.
 */
package app.telrelor

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DerivedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import app.api.ClickEvent as ReportEvent
import app.api.Page as ReportSource
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.util.SubtitleObj

class SubtitleItemsContent(
    private val subtitleSnapshot: List<SubtitleObj>,
    private val defaultOffset: Int,
    private val programId: Long,
    private val viewModel: SubtitleStateViewModel,
    private val onShare: (start: Long) -> Unit,
    private val isTranslating: DerivedState<Boolean>,
    private val currentSubtitleIndexState: DerivedState<Int>,
    private val currentSubtitleState: DerivedState<SubtitleObj?>
) {

    @Composable
    fun content(scope: LazyItemScope, itemIndex: Int) {
        val subtitle = subtitleSnapshot[itemIndex]
        val isGptText = itemIndex == defaultOffset
        // The state is keyed on the start time, so a slot that is reused for another line does not
        // keep the old line's coordinates.
        var bodyCoordinates by remember(subtitle.start) {
            mutableStateOf<LayoutCoordinates?>(null)
        }
        // The padding comes before onGloballyPositioned, so the recorded size excludes that
        // padding.
        val rowModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 26.dp, vertical = 12.dp)
            .onGloballyPositioned { coords ->
                bodyCoordinates = coords
            }
            .pointerInput(
                isTranslating.isTranslationActive,
                currentSubtitleState.selectedSubtitle?.start,
                subtitle.start
            ) {
                // The gesture detector restarts when translation activity, the selected line's
                // start or this line's start changes, so the handlers below do not keep a previous
                // line.
                detectTapGestures(onLongPress = {
                    ClickReporter.instance.reportSentenceShareClick(
                        ReportEvent.LongPress,
                        programId,
                        ReportSource.Second
                    )
                    val coords = bodyCoordinates
                    if (coords != null && coords.isAttached) {
                        // This is reached only when the row is laid out and still attached;
                        // otherwise a long press only reports the click. For example, a row at x 0
                        // and y 300 that is 1000 wide and 80 high gives top 300, bottom 380 and
                        // centre x 500.
                        val windowOffset = coords.localToRoot(Offset.Zero)
                        val bodyWidth = coords.size.width
                        val bodyHeight = coords.size.height
                        val localY = windowOffset.y
                        val localX = windowOffset.x + bodyWidth / 2f
                        viewModel.showSubtitle(subtitle, itemIndex, localY, bodyHeight + localY, localX)
                    }
                }, onTap = {
                    viewModel.dismissSubtitle()
                    onShare(subtitle.start)
                    viewModel.setIsVisible(true)
                    ClickReporter.modeSwitch(2)
                })
            }
        SubtitleRow(
            subtitle = subtitle,
            isUserCurrentSubtitle = isGptText,
            isCurrentSubtitle = isTranslating.isTranslationActive && currentSubtitleIndexState.currentIndex == itemIndex,
            translationExpanded = true,
            modifier = rowModifier
        )
    }
}
