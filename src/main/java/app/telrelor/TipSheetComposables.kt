/*
 * Supplies row content for a button that shows the tip label from string and color resources, at
 * weight 500, 16sp on a 24sp line.
 */
package app.telrelor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.res.AppColors
import app.res.AppResources

/**
 * Button content of the first-create tip sheet.
 */
object TipSheetComposables {

    @JvmStatic
    val tipButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(AppResources.tipButtonText),
            color = colorResource(AppColors.tipButtonTextColor),
            fontWeight = FontWeight(500),
            style = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
        )
    }
}
