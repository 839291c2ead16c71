/*
 * Exposes the app's colour resources to Compose as named Color properties, each looked up again on
 * every read.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import app.res.AppColors

/**
 * Each getter resolves one AppColors entry with the caller's composer and returns it as a colour.
 */
object LfColor {
    /**
     * Because these getters are composable, they can be read only inside a composition, not from
     * plain code or a ViewModel.
     */
    val Main: Color
        @Composable get() = colorResource(AppColors.main)

    val SystemWhite: Color
        @Composable get() = colorResource(AppColors.systemWhite)

    val SystemGray6: Color
        @Composable get() = colorResource(AppColors.systemGray6)

    val SystemGreen: Color
        @Composable get() = colorResource(AppColors.systemGreen)

    val LabelPrimary: Color
        @Composable get() = colorResource(AppColors.labelPrimary)

    val LabelSecondary: Color
        @Composable get() = colorResource(AppColors.labelSecondary)

    /**
     * This is the same pageBackground resource that PageContent paints behind screens using the
     * default style.
     */
    val background: Color
        @Composable get() = colorResource(AppColors.pageBackground)

    val card: Color
        @Composable get() = colorResource(AppColors.cardBackground)

    val accent: Color
        @Composable get() = colorResource(AppColors.accent)
}
