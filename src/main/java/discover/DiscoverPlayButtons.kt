package discover

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import app.talvinix.toggleTalviNix
import model.PlayingProgress
import app.album.PlayCardController
import app.res.AppColors
import app.res.AppDrawables

/** Progress of a program's play button: whether it is playing and how far it got (0..1). */
data class PlayProgress(val isPlaying: Boolean, val fraction: Float)

/**
 * Displays a "Later play" button.
 * The button toggles the later-play state of a program when clicked.
 *
 * @param program The HomeRecommend instance for which the later-play button is displayed.
 */
@Composable
fun LaterListenButton(program: HomeRecommend) {
  // Keyed on programId so a recycled slot showing another program starts from that program's flag
  // instead of the old one; a null flag counts as off.
  var isTalviNix by remember(program.programId) { mutableStateOf(program.isTalviNix ?: false) }
  val que = painterResource(if (isTalviNix) AppDrawables.laterListenOn else AppDrawables.laterListenOff)

  Icon(
      painter = que,
      contentDescription = null,
      modifier = Modifier.size(24.dp).clickable {
        toggleTalviNix(program)
        // The icon state is re-read from the program after the toggle rather than simply flipped,
        // so it always matches the stored flag.
        isTalviNix = program.isTalviNix ?: false
      },
      tint = Color.Unspecified,
  )
}

/**
 * Composable that displays a play button for a given program, along with its album cover while loading
 * and a circular progress indicator.
 *
 * @param recommend the [HomeRecommend] program to be displayed.
 * @param playProgress the progress of the program playback, or null to look it up.
 * @param modifier the modifier to be applied to the [Box] component.
 * @param isLoading indicates whether the program is currently loading.
 * @param showProgress indicates whether the button is enabled and shown in its active color.
 * @param onClick the callback to be called when the play button is clicked.
 */
@Composable
private fun PlayButtonCmp(
    recommend: HomeRecommend,
    playProgress: PlayingProgress?,
    modifier: Modifier = Modifier.size(40.dp),
    isLoading: Boolean = false,
    showProgress: Boolean = true,
    onClick: () -> Unit,
) {
  // The album cover is shown only while loading and when a thumbnail is available
  val showCover = isLoading && !recommend.albumCoverThumbnail.isBlank()
  // This colour tints the icon. While the cover is shown, the icon takes the button background
  // colour.
  val loadingBackground =
      if (showCover) AppColors.playButtonBackground
      else if (showProgress) AppColors.playIconEnabled else AppColors.playIconDisabled
  val loadingIcon = colorResource(loadingBackground)

  // Without live progress, playback is shown as paused. The player's saved item progress is used
  // first, then the program's own percent.
  val progress = playProgress ?: PlayingProgress(
      false,
      LfExoPlayerManager.getOrCreate().getState(recommend.programId)?.progressPercent
          ?: recommend.processPercent()
  )

  // Show progress indicator only if progress is between 0 and 1 (exclusive)
  val fraction = progress.fraction.coerceIn(0f, 1f)
  // Both ends are excluded, so an untouched or finished program shows no ring. For example, 0.0005
  // and 0.9995 are hidden and 0.5 is shown.
  val showSlider = fraction > 0.001f && fraction < 0.999f

  Box(
      modifier = modifier
          .clip(CircleShape)
          .background(colorResource(AppColors.playButtonBackground), CircleShape)
          .clickable(enabled = showProgress, onClick = onClick),
      contentAlignment = Alignment.Center,
  ) {
    // Children of a Box stack in order, so the cover sits beneath the ring and the icon.
    if (showCover) {
      AsyncImage(
          model = recommend.albumCoverThumbnail,
          contentDescription = recommend.programName,
          modifier = Modifier.fillMaxSize().clip(CircleShape),
          contentScale = ContentScale.Crop,
      )
    }

    // Circular progress around the button
    if (showSlider) {
      // The ring is drawn only when the raw fraction is already inside 0..1, so the unclamped
      // value here equals the clamped one.
      CircularProgressIndicator(
          progress = { progress.fraction },
          modifier = Modifier.fillMaxSize(),
          color = colorResource(AppColors.playProgress),
          strokeWidth = 2.dp,
          trackColor = colorResource(AppColors.playProgressTrack),
          gapSize = 0.dp,
      )
    }

    // Center play icon
    Image(
        painter = painterResource(if (progress.isPlaying) AppDrawables.playingIcon else AppDrawables.pausedIcon),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.None,
        colorFilter = ColorFilter.tint(loadingIcon),
    )
  }
}

/**
 * Displays a play button for a given program, using the player's current progress when this program is
 * the one being played.
 *
 * @param program the [HomeRecommend] program to be displayed.
 * @param modifier the modifier to be applied to the [Box] component.
 * @param isLoading indicates whether the program is currently loading.
 * @param showProgress indicates whether the button is enabled and shown in its active color.
 * @param onClick the callback to be called when the play button is clicked.
 */
@Composable
fun PlayButtonCmp(
    program: HomeRecommend,
    modifier: Modifier = Modifier.size(40.dp),
    isLoading: Boolean = false,
    showProgress: Boolean = true,
    onClick: () -> Unit = { playProgram(program) },
) {
  // Remembered so the player manager is fetched once rather than on every recomposition.
  val playerManager = remember { LfExoPlayerManager.getOrCreate() }
  val playingEntry by playerManager.playerState
  // Only the program the player reports as current gets live progress; every other program passes
  // null and falls back to a stored lookup.
  val liveProgress =
      if (playingEntry?.first == program.programId) playingEntry?.second else null
  PlayButtonCmp(
      recommend = program,
      playProgress = liveProgress,
      modifier = modifier,
      isLoading = isLoading,
      showProgress = showProgress,
      onClick = onClick,
  )
}

/**
 * Plays the given program.
 *
 * @param recommend The HomeRecommend instance to be played.
 */
private fun playProgram(recommend: HomeRecommend) {
  PlayCardController.play(recommend)
}
