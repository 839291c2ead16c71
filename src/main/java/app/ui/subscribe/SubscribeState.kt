package app.ui.subscribe

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.res.AppColors
import com.cynolin.laifufm.util.HomeRecommend

/**
 * The subscribe list: its programs, the cursor of the next page (updatesCursor for the updates
 * feed, pageCursor for one list), and whether a first page or a further page is loading.
 */
data class SubscribeState(
    val programs: List<HomeRecommend> = emptyList(),
    val updatesCursor: String? = null,
    val pageCursor: String? = null,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isEnd: Boolean = false,
)

/** Footer rows of a paged list. */
object LoadingItems {
    /** A small spinner while the next page loads. */
    @Composable
    fun loadingMore() {
        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }

    /** The end of the list. */
    @Composable
    fun end() {
        Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
            Text("没有更多了", fontSize = 12.sp, color = colorResource(AppColors.secondaryText))
        }
    }
}
