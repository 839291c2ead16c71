/*
 * Draws the dialog body as a rounded panel holding a centred title, a thin horizontal line and a
 * row of two equal tap areas split by a thin vertical line. Each tap area forwards its click to
 * the matching caller callback. The composable keeps no state of its own beyond the remembered
 * interaction sources, so showing or hiding the dialog is left to whatever calls it. Both button
 * colours default to app colour resources, and the caller can override them.
 */
package app.shownotes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.res.AppColors

/**
 * Confirmation dialog content with a title and two side-by-side action buttons.
 */
@Composable
fun TwoActionConfirmDialog(
    title: String,
    leftText: String,
    rightText: String,
    onLeftClick: () -> Unit,
    onRightClick: () -> Unit,
    modifier: Modifier = Modifier,
    leftColor: Color = colorResource(AppColors.cancelText),
    rightColor: Color = colorResource(AppColors.confirmText)
) {
    // The background is chained after the caller's modifier, so any padding or size the caller
    // passes sits outside the rounded panel. Nothing here sets a width, so the panel takes its
    // width from the caller's modifier or the parent's constraints.
    Box(
        modifier = modifier
            .background(colorResource(AppColors.dialogBackground), RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The content stacks to a fixed total height of about 155.6dp: the 109dp title area, the
        // 0.6dp divider and the 46dp button row.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title area
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(109.dp),
                contentAlignment = Alignment.Center
            ) {
                // The title area has a fixed height, so a title that wraps to several lines does
                // not make the panel taller.
                Text(
                    text = title,
                    color = colorResource(AppColors.labelPrimary),
                    fontSize = 18.sp,
                    fontWeight = FontWeight(500),
                    lineHeight = 27.sp
                )
            }

            // Horizontal divider between title and buttons
            Divider(
                thickness = 0.6f.dp,
                color = colorResource(AppColors.dividerColor)
            )

            // Button row: two equally weighted buttons split by a vertical divider
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // remember keeps the same interaction source across recompositions. With
                // indication set to null, a press shows no ripple or other visual feedback.
                val leftInteractionSource = remember { MutableInteractionSource() }
                // Both buttons use weight(1f), so they split the width left over after the 0.6dp
                // divider equally. For example, a 300dp row gives each button 149.7dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = leftInteractionSource,
                            indication = null,
                            onClick = onLeftClick
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The label is centred in a full-height, half-width box, so taps anywhere in
                    // that half count, not only taps on the text.
                    Text(
                        text = leftText,
                        color = leftColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight(400),
                        lineHeight = 24.sp
                    )
                }

                // Vertical divider
                Box(
                    modifier = Modifier
                        .width(0.6f.dp)
                        .fillMaxHeight()
                        .background(colorResource(AppColors.dividerColor))
                )

                // This works like the left source, giving the right button its own press state
                // with no visual indication.
                val rightInteractionSource = remember { MutableInteractionSource() }
                // This button has the same weight as the left one, which keeps the two tap areas
                // the same size whatever their labels say.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = rightInteractionSource,
                            indication = null,
                            onClick = onRightClick
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The label size and weight match the left label; only the colour can differ,
                    // through rightColor.
                    Text(
                        text = rightText,
                        color = rightColor,
                        fontSize = 16.sp,
                        fontWeight = FontWeight(400),
                        lineHeight = 24.sp
                    )
                }
            }
        }
    }
}
