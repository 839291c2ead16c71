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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources

// The compilable form of LfBubbleKt.java (its decompiled Compose code stays out of the build).

/** Minimum size of ShareBubble; the box grows past it when its modifier or content asks for more. */
val BubbleMinWidth = 72.dp
val BubbleMinHeight = 84.dp

/** A clickable cell: a 24dp icon over a bold 12sp label. */
@Composable
fun BubbleActionItem(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier.clickable(interactionSource = interactionSource, indication = null, onClickLabel = label, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(painterResource(icon), null, Modifier.size(24.dp), tint = Color.Unspecified)
        Spacer(Modifier.height(6.dp))
        Text(label, color = colorResource(AppColors.TextColor), fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp, maxLines = 1)
    }
}

/** A cell of BubbleActionMenu, laid out like BubbleActionItem. */
@Composable
fun MenuActionCell(icon: Int, label: String, onClick: () -> Unit, modifier: Modifier = Modifier) =
    BubbleActionItem(icon, label, onClick, modifier)

/**
 * A 148x84dp bubble with two cells, the first action and share. With [rotation] 0 the bubble's
 * tail points down (more padding at the bottom); rotated, it points up.
 */
@Composable
fun BubbleActionMenu(
    modifier: Modifier = Modifier,
    onFirstAction: () -> Unit = {},
    onShare: () -> Unit = {},
    rotation: Float = 0f,
) {
    val innerPadding = 12.dp
    Box(modifier = modifier.width(148.dp).height(84.dp)) {
        Image(
            painterResource(AppDrawables.BubbleIcon), null,
            Modifier.fillMaxWidth().rotate(rotation), contentScale = ContentScale.Fit,
        )
        Row(
            modifier = Modifier.fillMaxHeight().padding(
                innerPadding,
                if (rotation == 0f) innerPadding else 20.dp,
                innerPadding,
                if (rotation == 0f) 20.dp else innerPadding,
            ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            MenuActionCell(AppDrawables.FirstActionIcon, stringResource(AppResources.FirstActionLabel), onFirstAction, Modifier.weight(1f))
            MenuActionCell(AppDrawables.ShareActionIcon, stringResource(AppResources.ShareLabel), onShare, Modifier.weight(1f))
        }
    }
}

/** A bubble with the single share cell; [rotation] as in BubbleActionMenu. */
@Composable
fun ShareBubble(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    rotation: Float = 0f,
) {
    val innerPadding = 12.dp
    Box(modifier = modifier.defaultMinSize(BubbleMinWidth, BubbleMinHeight)) {
        Image(
            painterResource(AppDrawables.BubbleShareIcon), null,
            Modifier.fillMaxWidth().rotate(rotation), contentScale = ContentScale.Fit,
        )
        BubbleActionItem(
            AppDrawables.ShareActionIcon, stringResource(AppResources.ShareLabel), onClick,
            Modifier.fillMaxWidth().padding(
                innerPadding,
                if (rotation == 0f) innerPadding else 20.dp,
                innerPadding,
                if (rotation == 0f) 20.dp else innerPadding,
            ),
        )
    }
}

/** The icon at the start of a page header: 24dp, 16dp in from the edge. */
fun Modifier.headerIcon(): Modifier = padding(start = 16.dp).size(24.dp)
