package app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import app.res.AppColors
import coil3.compose.AsyncImage

/**
 * The source icon of a reference: the image at [icon], or the first letter of [title] when the
 * reference has no icon.
 */
@Composable
fun IconWithLabel(icon: String?, title: String, modifier: Modifier = Modifier) {
    if (icon.isNullOrBlank()) {
        Box(modifier.background(colorResource(AppColors.chipBackground)), contentAlignment = Alignment.Center) {
            Text(title.take(1), style = LfTextStyle.C1)
        }
    } else {
        AsyncImage(model = icon, contentDescription = title, modifier = modifier)
    }
}
