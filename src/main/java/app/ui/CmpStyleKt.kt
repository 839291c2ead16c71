package app.ui

import androidx.compose.runtime.Composable
import app.telrelor.LabelSecondary
import h1.u1_2

/**
 * This copies the style with only the colour changed.
 */
@get:Composable
internal val u1_2.Secondary
  get() = copy(color = LabelSecondary)
