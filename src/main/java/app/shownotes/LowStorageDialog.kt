/*
 * Draws a rounded Compose dialog card that warns about low free storage. It shows a title, a
 * centered message with freeText inserted exactly as given, and a two-button row below a thin
 * divider. The component keeps no state of its own. The left half calls onDismiss and the right
 * half calls onCleanup, and the caller decides whether the dialog stays on screen. The caller must
 * pass freeText already formatted, since it is placed into the message unchanged.
 */
package app.shownotes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.colorResource
import androidx.compose.foundation.interaction.MutableInteractionSource
import app.res.AppColors

/**
 * The caller's modifier goes only on the outer Box, so the caller sets the card's size and
 * placement. The background and 16.dp rounded shape are chained after it.
 */
@Composable
fun LowStorageDialog(
    freeText: String,
    onCleanup: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A background with a shape paints only inside the rounded outline and does not clip the
    // children. The button areas draw no press feedback, so nothing shows past the corners.
    Box(
        modifier = modifier
            .background(colorResource(AppColors.dialogBackground), RoundedCornerShape(16.dp))
    ) {
        Column {
            // This inner column pads the text block by 24.dp on every side and centers each Text
            // as a box within the full width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "存储空间不足",
                    color = colorResource(AppColors.labelPrimary),
                    fontSize = 18.sp,
                    fontWeight = FontWeight(500),
                    lineHeight = 27.sp
                )
                Spacer(modifier = Modifier.height(12.dp))
                // textAlign is needed here because horizontalAlignment only positions the Text
                // box. A long message that fills the width and wraps would otherwise start each
                // line at the left.
                Text(
                    text = "可用空间仅剩 $freeText，可能影响下载、缓存与正常播放，建议清理后再继续使用。",
                    color = colorResource(AppColors.labelSecondary),
                    fontSize = 14.sp,
                    fontWeight = FontWeight(400),
                    textAlign = TextAlign.Center,
                    lineHeight = 22.sp
                )
            }
            // The horizontal divider and the vertical separator in the row below share the 0.6.dp
            // thickness and the divider color, so the lines match where they meet.
            Divider(thickness = 0.6.dp, color = colorResource(AppColors.divider))
            // The row's fixed 46.dp height is what the fillMaxHeight children fill, so the whole
            // half is clickable, not just the label.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
            ) {
                // Both halves use weight(1f), so they split the width left after the 0.6.dp
                // separator. For a 300.dp card, each half gets (300 - 0.6) / 2 = 149.7.dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onDismiss
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "知道了",
                        color = colorResource(AppColors.labelSecondary),
                        fontSize = 16.sp,
                        fontWeight = FontWeight(400),
                        lineHeight = 24.sp
                    )
                }
                Box(
                    modifier = Modifier
                        .width(0.6.dp)
                        .fillMaxHeight()
                        .background(colorResource(AppColors.divider))
                )
                // The right half mirrors the left but calls onCleanup, and its label uses the
                // accent color and a heavier weight.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onCleanup
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "去清理",
                        color = colorResource(AppColors.accent),
                        fontSize = 16.sp,
                        fontWeight = FontWeight(500),
                        lineHeight = 24.sp
                    )
                }
            }
        }
    }
}
