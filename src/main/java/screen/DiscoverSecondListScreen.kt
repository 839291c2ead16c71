/*
 * Picks a PageId from param.page (1004 gives ListenScene, 1002 CreationExcellentMaster, any other
 * AllListen) and loads the matching DiscoverApi list once for each param. Each program is tagged
 * with that PageId before the response goes into remembered state, and a play click is reported
 * with the same PageId. The title bar and the lazy list both read that state. While the load runs,
 * the loading overlay is requested through EventViewModel.loadingFlow, which BaseActivity
 * collects.
 */
package screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.lifecycle.fragment.launchContext
import app.ui.LfColor
import app.ui.PageId
import app.ui.subscribe.ProgramItemForDiscover
import app.ui.subscribe.titleBar
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.DiscoverApi
import com.cynolin.laifufm.ui.home.discover.DiscoverSecondListLp
import com.cynolin.laifufm.util.DiscoverProgramListResp
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Second-level discover list ("查看全部" of a section, or a scene card): the list of the page's
 * section type, loaded once.
 */
@Composable
fun DiscoverSecondListScreen(lp: DiscoverSecondListLp) {
    val param = lp.pageParam
    val pageId = when (param.page) {
        1004 -> PageId.ListenScene
        1002 -> PageId.CreationExcellentMaster
        else -> PageId.AllListen
    }
    val resp = remember { mutableStateOf<DiscoverProgramListResp?>(null) }
    // Keyed on param, so the load runs again only when param changes by equals, and it is
    // cancelled when the screen leaves composition.
    LaunchedEffect(param) {
        // A null loading provider means no overlay is emitted, neither at the start nor at the
        // end.
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        launch(launchContext()) {
            try {
                loading?.let { EventViewModel.loadingFlow.emit(it) }
                val result = when (param.page) {
                    1004 -> DiscoverApi.getScene(param.type)
                    1002 -> DiscoverApi.getCreationExcellent()
                    else -> DiscoverApi.getAllListen()
                }
                // Tagging happens before the state write, so every row already knows its source
                // page when it first draws.
                result.list.forEach { it.fromPage = pageId }
                resp.value = result
            } catch (e: Exception) {
                // CancellationException is an Exception, so it lands in this catch; ensureActive
                // throws it again when the job was cancelled, and only real failures reach
                // onError.
                ensureActive()
                onError(e)
            } finally {
                // Emitting null hides the overlay after success and after failure alike.
                loading?.let { EventViewModel.loadingFlow.emit(null) }
            }
        }
    }
    // Read here, so the list's rows follow the same recomposition as the title.
    val list = resp.value?.list ?: emptyList()
    Column(modifier = Modifier.fillMaxSize().background(LfColor.SystemWhite).statusBarsPadding()) {
        // Until the load finishes, the title is empty and the list has no rows.
        titleBar(resp.value?.title ?: "")
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // programId must be unique within the list, because LazyColumn rejects duplicate keys.
            items(list, key = { it.programId }) { program ->
                ProgramItemForDiscover(program) { ClickReporter.clickPlay(program.programId, pageId) }
            }
        }
    }
}
