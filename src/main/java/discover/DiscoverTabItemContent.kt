/*
 * Renders one tab of a lazy list as a clickable column: the title sits above a 32 by 3 dp pill.
 * Both are styled by whether the tab is the selected one. Clicking anywhere in the column passes
 * the tab to onTabClick.
 */
package discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.i
import androidx.compose.foundation.layout.p
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ui.LfColor
import app.ui.LfTextStyle
import com.cynolin.laifufm.util.DiscoverContentTab

class DiscoverTabItemContent(
    private val tabs: List<Any?>,
    private val selectedKey: String,
    private val onTabClick: (DiscoverContentTab) -> Unit,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        // The list is untyped, so a non-tab item fails this cast and an out-of-range index throws.
        val tab = tabs[index] as DiscoverContentTab
        // Keys are compared by equality: with selectedKey "hot", only the tab whose key is "hot"
        // is active.
        val active = tab.key == selectedKey
        Column(
            modifier = Modifier.clickable { onTabClick(tab) },
            verticalArrangement = Arrangement.h(),
            horizontalAlignment = Alignment.g()
        ) {
            Text(
                text = tab.title,
                color = if (active) LfColor.LabelPrimary else LfColor.LabelSecondary,
                fontWeight = FontWeight.e(),
                style = LfTextStyle.B1
            )
            Spacer(Modifier.i(6.dp))
            Box(
                modifier = Modifier.p(32.dp, 3.dp).clip(CircleShape)
                    .background(if (active) LfColor.LabelPrimary else Color.d())
            )
        }
    }
}
