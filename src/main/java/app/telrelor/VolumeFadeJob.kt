/*
 * Animates first to the target, then, once that has finished, animates second back into the range
 * from 0 to durationMs minus fadeOffset if it lies outside it.
 */
package app.telrelor

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun volumeFade(first: Animatable<Float, AnimationVector1D>, target:Float, second: Animatable<Float, AnimationVector1D>, durationMs: Long, fadeOffset: Float)
{
    first.animateTo(target)
    if (second.value < 0f)
        second.animateTo(0f)
    else if (second.value > (durationMs.toInt() - fadeOffset))
        second.animateTo(durationMs.toInt() - fadeOffset)
}
