package app.ui.subscribe

import app.ui.LfTextStyle
import app.shownotes.ShownotesDialog
import app.album.openShareLanding
import app.album.PlayCardController
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.util.AlbumInfo
import com.cynolin.laifufm.util.HomeRecommend
import discover.LaterListenButton
import discover.PlayButtonCmp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// HomeRecommend / AlbumInfo 媒体项布局及共享组件。

// ── 共享组件 ──────────────────────────────────

@Composable
internal fun ProgramRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // fillMaxWidth comes first, so the caller's padding is applied inside the full width. Any
    // clickable the caller adds after its padding therefore excludes the padded margin from the
    // touch area.
    Row(
        modifier = Modifier.fillMaxWidth().then(modifier),
        verticalAlignment = Alignment.CenterVertically,
        content = { content() }
    )
}

@Composable
internal fun Space12() = Spacer(modifier = Modifier.size(12.dp))

@Composable
internal fun Space16() = Spacer(modifier = Modifier.size(16.dp))

/**
 * Int overload of Spacer that draws a square of size dp. Calls that pass a modifier still resolve
 * to the foundation Spacer.
 */
@Composable
internal fun Spacer(size: Int) {
    Spacer(modifier = Modifier.size(size.dp))
}

@Composable
internal fun AlbumNameInProgram(albumName: String, onClick: (() -> Unit)? = null) {
    Text(
        text = albumName,
        style = LfTextStyle.caption1,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.withOptionalClick(onClick)
    )
}

@Composable
internal fun BottomRow(content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        content = { content() }
    )
}

@Composable
internal fun RowScope.MediaCover(
    imageUrl: String,
    verticalAlign: Alignment.Vertical = Alignment.CenterVertically,
    modifier: Modifier = Modifier,
    size: Dp = 64.dp,
    onClick: (() -> Unit)? = null
) {
    // clip comes before the optional click, so the press ripple follows the 12dp rounded corners.
    AsyncImage(
        model = imageUrl,
        contentDescription = "cover",
        contentScale = ContentScale.Crop,
        modifier = modifier
            .align(verticalAlign)
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .then(Modifier.withOptionalClick(onClick))
    )
}

@Composable
internal fun MediaDescText(text: String, maxLines: Int = 2) {
    Text(
        text = text,
        style = LfTextStyle.b2Primary,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
internal fun MediaMetaText(text: String, maxLines: Int = 1) {
    Text(
        text = text,
        style = LfTextStyle.caption1,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
internal fun MediaTitleText(text: String, maxLines: Int = 2) {
    Text(
        text = text,
        style = LfTextStyle.body1,
        fontWeight = FontWeight.Bold,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * weight(1f) gives this column whatever width the cover and trailing buttons leave, so long titles
 * ellipsize instead of pushing the buttons off the row. Because padding comes before the click,
 * the 2dp vertical padding is inside the clickable area. The caller's modifier is applied last.
 */
@Composable
internal fun RowScope.ProgramColumn(
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) = Column(
    modifier = Modifier
        .weight(1f)
        .padding(vertical = 2.dp)
        .withOptionalClick(onClick)
        .then(modifier),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) { content() }

// 去掉首尾空白并丢弃空项后，用 " | " 连接
internal fun joinNonBlank(vararg values: String): String =
    values.map { it.trim() }.filter { it.isNotBlank() }.joinToString(" | ")

/**
 * With a null callback, no clickable is added at all, so there is no ripple and no click
 * semantics.
 */
internal fun Modifier.withOptionalClick(onClick: (() -> Unit)?): Modifier =
    if (onClick == null) this else this.clickable(onClick = onClick)

// 记住节目 shownotes 弹窗的显示状态（随节目 id 重置），为 true 时显示弹窗
@Composable
internal fun rememberShownotesDialog(program: HomeRecommend): MutableState<Boolean> {
    // Keyed on programId, so when this slot is reused for a different program the dialog starts
    // closed instead of carrying over the previous program's open state.
    val showDialog = remember(program.programId) { mutableStateOf(false) }
    if (showDialog.value) {
        // Shown on every recomposition while the flag is true; the dismiss callback clears the
        // flag, which removes the dialog on the next pass.
        ShownotesDialog(program) { showDialog.value = false }
    }
    return showDialog
}

// ── 专辑列表项 ──────────────────────────────────

@Composable
internal fun AlbumItemForSubscribe(
    album: AlbumInfo,
    onClick: () -> Unit,
    onFollowClick: (() -> Unit)? = {}
) {
    ProgramRow(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clickable(onClick = onClick)
    ) {
        MediaCover(album.albumCoverThumbnail, verticalAlign = Alignment.Top)
        Space12()
        ProgramColumn {
            MediaTitleText(album.albumName, maxLines = 1)
            Spacer(8)
            MediaDescText(album.albumIntro)
            Spacer(8)
            BottomRow {
                MediaMetaText(album.updateTimeString)
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}

// ── 发现/推荐推荐卡片 ──────────────────────────────────

@Composable
internal fun ProgramItemForDiscover(
    program: HomeRecommend,
    hideShowTime: Boolean = false,
    onPlayClick: () -> Unit
) {
    var showShowNotes by rememberShownotesDialog(program)
    ProgramRow {
        MediaCover(
            program.albumCoverThumbnail,
            onClick = {
                openShareLanding(
                    AlbumLp(program.albumId, false, 5, program.isOwnProgram)
                )
            }
        )
        Space12()
        ProgramColumn(
            onClick = { showShowNotes = true }
        ) {
            MediaTitleText(program.programName)
            Spacer(6)
            // An empty string is passed instead of the show time, so joinNonBlank drops it and no
            // leading " | " appears.
            MediaMetaText(
                joinNonBlank(
                    if (hideShowTime) "" else program.showTime.orEmpty(),
                    program.programTotalMinute
                )
            )
        }
        Space16()
        LaterListenButton(program)
        Space12()
        // The caller's callback runs before playback starts.
        PlayButtonCmp(
            program = program,
            onClick = {
                onPlayClick.invoke()
                PlayCardController.play(program)
            }
        )
    }
}

// ── 小说推荐卡片 ──────────────────────────────────

@Composable
internal fun ProgramItemForNovel(
    program: HomeRecommend,
    onPlayClick: () -> Unit
) {
    var showShowNotes by rememberShownotesDialog(program)
    ProgramRow {
        MediaCover(
            program.albumCoverThumbnail,
            verticalAlign = Alignment.Top,
            onClick = {
                openShareLanding(
                    AlbumLp(program.albumId, false, 6, program.isOwnProgram)
                )
            }
        )
        Space12()
        ProgramColumn(
            onClick = { showShowNotes = true }
        ) {
            MediaTitleText(program.programName)
            Spacer(6)
            // Only a null programNotes falls back to the program name.
            MediaMetaText(program.programNotes ?: program.programName, maxLines = 2)
        }
        Space12()
        LaterListenButton(program)
        Space12()
        // Unlike the discover and subscribe cards, this card forwards onPlayClick directly and
        // does not call PlayCardController.play.
        PlayButtonCmp(
            program = program,
            onClick = onPlayClick
        )
    }
}

// ── 订阅推荐卡片 ──────────────────────────────────

@Composable
internal fun ProgramItemForSubscribe(
    program: HomeRecommend,
    onSubscribePlayClick: () -> Unit
) {
    var showShowNotes by rememberShownotesDialog(program)
    ProgramRow(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        MediaCover(
            program.albumCoverThumbnail,
            verticalAlign = Alignment.Top,
            onClick = {
                ClickReporter.selectStation(
                    3,
                    program.albumId,
                    program.programId
                )
                openShareLanding(
                    AlbumLp(program.albumId, false, 8, program.isOwnProgram)
                )
            }
        )
        Space12()
        ProgramColumn(
            onClick = { showShowNotes = true }
        ) {
            AlbumNameInProgram(
                program.albumName,
                onClick = {
                    openShareLanding(
                        AlbumLp(program.albumId, false, 8, program.isOwnProgram)
                    )
                }
            )
            Spacer(6)
            MediaTitleText(program.programName)
            Spacer(8)
            BottomRow {
                // Weighted so the meta text takes only the space left by the two buttons and
                // ellipsizes when it runs out.
                Row(modifier = Modifier.weight(1f)) {
                    MediaMetaText(
                        joinNonBlank(program.updateTimeString, program.getProgramRemainMinute())
                    )
                }
                LaterListenButton(program)
                Space12()
                PlayButtonCmp(
                    program = program,
                    onClick = {
                        onSubscribePlayClick.invoke()
                        PlayCardController.play(program)
                    }
                )
            }
        }
    }
}
