/*
 * Renders one recommendation from an untyped list according to tab. "novel" uses
 * programItemForNovel, whose action calls callback and then starts playback through
 * PlayCardController. Any other tab uses programItemForDiscover, passing whether tab is "book",
 * with an action that only calls callback.
 */
package discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.album.PlayCardController
import subscribe.programItemForDiscover
import subscribe.programItemForNovel
import com.cynolin.laifufm.util.HomeRecommend

class RecommendItemsContent(
    private val items: List<Any?>,
    private val tab: String,
    private val callback: (HomeRecommend) -> Unit,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        val item = items[index] as HomeRecommend
        when (tab) {
            "novel" -> {
                programItemForNovel(item, { callback(item); PlayCardController.play(item) })
            }

            else -> {
                programItemForDiscover(
                    item,
                    (tab == "book"),
                    { callback(item) },
                )
            }
        }

    }
}
