package app.ui.bubble

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources

/*
 * Composable bubble widgets: a single-action share bubble and a two-action menu bubble, each a
 * background image with clickable icon-and-label cells laid over it.
 */

/**
 * Minimum size for ShareBubble; the box grows past it if the caller's modifier or its content
 * asks for more.
 */
val BubbleMinWidth = 72.dp
val BubbleMinHeight = 84.dp

/** Inner padding of a bubble: the side with the arrow (bottom, or top when rotated) gets 20dp. */
private fun Modifier.bubblePadding(rotation: Float): Modifier {
    val innerPadding: Dp = 12.dp
    return padding(
        innerPadding,
        if (rotation == 0.0f) innerPadding else 20.dp,
        innerPadding,
        if (rotation == 0.0f) 20.dp else innerPadding
    )
}

/** One icon-over-label action cell. */
@Composable
fun BubbleActionItem(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClickLabel = label,
            onClick = onClick
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(painterResource(icon), null, Modifier.size(24.dp), tint = Color.Unspecified)
        Spacer(Modifier.height(6.dp))
        Text(
            text = label,
            color = colorResource(AppColors.TextColor),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
            maxLines = 1
        )
    }
}

/**
 * Fixed 148 x 84 dp bubble with two equal cells. Worked example: (148 − 12 − 12 − 8) / 2 = 58
 * dp per cell. The height left for content is 84 − 12 − 20 = 52 dp.
 */
@Composable
fun BubbleActionMenu(
    modifier: Modifier = Modifier,
    onFirstAction: () -> Unit = {},
    onShare: () -> Unit = {},
    rotation: Float = 0.0f,
) {
    // A top-start box lets the image and the row overlap, with the image drawn first and so behind
    // the row.
    Box(modifier = modifier.width(148.dp).height(84.dp), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(AppDrawables.BubbleIcon),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().rotate(rotation),
            contentScale = ContentScale.Fit
        )
        Row(
            modifier = Modifier.fillMaxHeight().bubblePadding(rotation),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MenuActionCell(AppDrawables.FirstActionIcon, stringResource(AppResources.FirstActionLabel), onFirstAction, Modifier.weight(1f))
            MenuActionCell(AppDrawables.ShareActionIcon, stringResource(AppResources.ShareLabel), onShare, Modifier.weight(1f))
        }
    }
}

/** Cell used inside BubbleActionMenu; the same look as BubbleActionItem. */
@Composable
fun MenuActionCell(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    BubbleActionItem(icon, label, onClick, modifier)

/** Single-action bubble: a background image with one full-width share cell centred on it. */
@Composable
fun ShareBubble(modifier: Modifier = Modifier, onShare: () -> Unit = {}, rotation: Float = 0.0f) {
    Box(modifier = modifier.defaultMinSize(BubbleMinWidth, BubbleMinHeight), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(AppDrawables.BubbleShareIcon),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().rotate(rotation),
            contentScale = ContentScale.Fit
        )
        BubbleActionItem(
            AppDrawables.ShareActionIcon,
            stringResource(AppResources.ShareLabel),
            onShare,
            Modifier.fillMaxWidth().bubblePadding(rotation)
        )
    }
}
