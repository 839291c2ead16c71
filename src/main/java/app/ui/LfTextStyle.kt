/*
 * Named Compose text styles, each pairing a colour from LfColor with a size and line height in sp
 * and a numeric font weight. Each getter builds a fresh TextStyle on every read. Because the
 * getters are @Composable, they can only be read from composition.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object LfTextStyle {
    /**
     * Caption style: 12sp over 18sp at weight 400, in the secondary label colour. IconWithLabel
     * uses it for the letter it shows when there is no icon.
     */
    val C1: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelSecondary, fontSize = 12.sp, fontWeight = FontWeight(400), lineHeight = 18.sp)

    /**
     * Size 11 over line height 16 at weight 400.
     */
    val C2: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelSecondary, fontSize = 11.sp, fontWeight = FontWeight(400), lineHeight = 16.sp)

    val B1: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelPrimary, fontSize = 16.sp, fontWeight = FontWeight(400), lineHeight = 24.sp)

    val B2: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelSecondary, fontSize = 14.sp, fontWeight = FontWeight(400), lineHeight = 20.sp)

    /**
     * Matches B2 in size, weight and line height; the two differ only in colour, primary here and
     * secondary in B2.
     */
    val B2_Primary: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelPrimary, fontSize = 14.sp, fontWeight = FontWeight(400), lineHeight = 20.sp)

    /**
     * Size 18 over 27 at weight 500.
     */
    val T3: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelPrimary, fontSize = 18.sp, fontWeight = FontWeight(500), lineHeight = 27.sp)

    /**
     * T2 and T1 are the only styles at weight 600. Their line height is 1.5 times the size: 20 to
     * 30 and 24 to 36.
     */
    val T2: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelPrimary, fontSize = 20.sp, fontWeight = FontWeight(600), lineHeight = 30.sp)

    val T1: TextStyle
        @Composable get() = TextStyle(color = LfColor.LabelPrimary, fontSize = 24.sp, fontWeight = FontWeight(600), lineHeight = 36.sp)
}
