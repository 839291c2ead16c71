/*
 * Moves first by the offset's x and second by its y at once, with no animation and no clamping.
 */
package app.telrelor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

suspend fun volumeStep(first: Animatable<Float, AnimationVector1D>, input: Offset, second: Animatable<Float, AnimationVector1D>)
{
    first.snapTo(first.value + input.x)
    second.snapTo(second.value + input.y)
}
