/*
 * Supplies small Compose pieces for list screens: a centred spinner footer, two fixed-text footers
 * drawn by one private helper so they share padding and style, and a 44dp title bar. None of them
 * keeps state, so each draws the same thing every time it is composed.
 */
package app.ui.subscribe

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import app.res.AppDrawables
import app.ui.LfColor
import app.ui.LfTextStyle
import com.github.dravedor.utils.ui.BaseActivity

/** List footers shared by the paged program lists (subscribe, discover tabs). */
object LoadingItems {
    /** Spinner row shown while the next page loads. */
    @Composable
    fun loadingMore() {
        // Uses the same 12dp vertical padding as footerText, so the spinner row and the text
        // footers have the same spacing.
        Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }

    /** Shown once the last page is in. */
    @Composable
    fun end() = footerText("没有更多了")

    /** Shown when a loaded list has no items. */
    @Composable
    fun empty() = footerText("暂无内容")

    @Composable
    private fun footerText(text: String) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center) {
            Text(text = text, style = LfTextStyle.C1)
        }
    }
}

/** Page header: back arrow and a centred title. */
@Composable
fun titleBar(title: String) {
    Box(modifier = Modifier.fillMaxWidth().height(44.dp)) {
        // Padding comes before size and clickable, so the 16dp start gap cannot be tapped and only
        // the 24dp icon responds; the tap goes through OnBackPressedDispatcher, so enabled back
        // callbacks run before the default back action.
        Icon(
            painter = painterResource(AppDrawables.backArrow),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 16.dp)
                .size(24.dp)
                .clickable { BaseActivity.currentActivity().onBackPressedDispatcher.onBackPressed() },
            tint = LfColor.LabelPrimary
        )
        // Aligned to the centre of the whole box rather than the space after the icon, so a long
        // title can run under the back arrow.
        Text(text = title, modifier = Modifier.align(Alignment.Center), fontWeight = FontWeight.Medium, style = LfTextStyle.B1)
    }
}
