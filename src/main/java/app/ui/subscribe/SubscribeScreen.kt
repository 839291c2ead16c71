package app.ui.subscribe

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.ui.home.subscribe.SubscribeSecondLp
import com.cynolin.laifufm.ui.widget.ComposeLpWrap
import com.cynolin.laifufm.util.AlbumInfo
import com.cynolin.laifufm.util.PageReqV2
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.Navigator
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.ensureActive

/** Subscribe pages: the tab (new programs of subscribed albums), one album's programs, the subscribed albums. */
object SubscribeScreen {
    @Composable
    operator fun invoke() = SubscribeProgramsList(null)

    @Composable
    fun subscribeSecondScreen(productId: Long) = SubscribeProgramsList(productId)

    @Composable
    fun subscribeThirdScreen() {
        val albums = remember { mutableStateOf<List<AlbumInfo>>(emptyList()) }
        LaunchedEffect(Unit) {
            try {
                albums.value = AlbumApi.fetchMySubscriptions(PageReqV2("", 20)).list
            } catch (e: Exception) {
                ensureActive()
                exceptionHandler(e)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(albums.value, key = { it.albumId }) { album ->
                AlbumItemForSubscribe(album, onClick = {
                    Navigator.navigate(BaseActivity.currentActivity(), ComposeLpWrap(SubscribeSecondLp(album.albumId)))
                })
            }
        }
    }
}
