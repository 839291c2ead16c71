/*
 * Makes a copy of any text style recolored with LfColor.LabelSecondary.
 */
package app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

@get:Composable
internal val TextStyle.Secondary
  get() = copy(color = LfColor.LabelSecondary)
