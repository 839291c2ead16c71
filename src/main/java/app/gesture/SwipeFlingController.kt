/*
 * Runs a swipe fling in two animated phases and tells a callback how much offset is still left.
 * runFling gets an approach distance from offsetCalculator and passes it to settle, which animates
 * with flingSpec or snapSpec depending on isAboveThreshold. It then gets a snap offset from the
 * settled state and animates to it with snapSpec. Both phases subtract each animated delta from
 * one shared remainder and report the new value to onRemainingOffset, finishing with 0.
 */
package app.gesture

import B.G0_2
import B.j0_2
import B.p0_2
import kotlin.math.abs
import kotlin.math.sign
import kotlinx.coroutines.withContext
import app.animation.A_2
import app.animation.k_2

class SwipeFlingController(
    val offsetCalculator: SnapOffsetCalculator,
    val flingSpec: A_2,
    val snapSpec: k_2
) : G0_2 {

    /**
     * Coroutine context for the whole runFling body; equals and hashCode ignore it.
     */
    var motionScale: v0.o_2 = p0_2.g()

    override suspend fun b(
        scope: j0_2,
        velocity: Float,
        onRemainingOffset: (Float) -> Unit
    ): Float {
        val (remainingVelocity, result) = runFling(scope, velocity, onRemainingOffset)
        // Reports result.k() only when the fling ended with nonzero remainingVelocity; otherwise
        // it reports 0.
        return if (remainingVelocity != 0f) result.k() else 0f
    }

    override fun equals(other: Any?): Boolean {
        // Equality and hashCode use the same three constructor properties, so equal controllers
        // hash alike.
        if (other !is SwipeFlingController) return false
        return other.snapSpec == snapSpec && other.flingSpec == flingSpec &&
            other.offsetCalculator == offsetCalculator
    }

    override fun hashCode(): Int {
        var result = snapSpec.hashCode()
        result = 31 * result + flingSpec.hashCode()
        result = 31 * result + offsetCalculator.hashCode()
        return result
    }

    suspend fun runFling(
        scope: j0_2,
        velocity: Float,
        onRemainingOffset: (Float) -> Unit
    ): FlingResult {
        // The block's value, and so runFling's return value, comes from animateToTarget, not from
        // settle.
        val result = withContext(motionScale) {
            val approachOffsetFromFling = app.animation.C_2.a(flingSpec, 0f, velocity)
            val upperBound = offsetCalculator.calculateApproachOffset(velocity, approachOffsetFromFling)
            if (upperBound.isNaN()) {
                E.e_2.c("calculateApproachOffset returned NaN. Please use a valid value.")
            }
            // Makes the sign follow velocity: an upper bound of -120 with velocity 800 gives 120.
            var offsetToBeConsumed = abs(upperBound) * sign(velocity)
            onRemainingOffset(offsetToBeConsumed)

            val result = settle(scope, offsetToBeConsumed, velocity) { delta ->
                offsetToBeConsumed -= delta
                onRemainingOffset(offsetToBeConsumed)
            }

            val finalOffset = offsetCalculator.calculateSnapOffset(result.k())

            if (finalOffset.isNaN()) {
                E.e_2.c("calculateSnapOffset returned NaN. Please use a valid value.")
            }
            // Resets the remainder to the snap target before the second animation subtracts its
            // deltas.
            offsetToBeConsumed = finalOffset
            animateToTarget(
                scope,
                finalOffset,
                finalOffset,
                x.n_2.g(result, 0f),
                snapSpec,
            ) { delta ->
                offsetToBeConsumed -= delta
                onRemainingOffset(offsetToBeConsumed)
            }
        }
        // Runs after the context switch returns, so the last report is 0 whatever the deltas added
        // up to.
        onRemainingOffset(0f)
        return result
    }

    fun isAboveThreshold(offset: Float, velocity: Float): Boolean {
        // True when the magnitude C_2.a gives for flingSpec and velocity reaches the offset's
        // magnitude; for example 300 against an offset of -200 gives true.
        return abs(app.animation.C_2.a(flingSpec, 0f, velocity)) >= abs(offset)
    }

    suspend fun animateWithSpec(
        scope: j0_2,
        offset: Float,
        velocity: Float,
        onRemainingOffset: (Float) -> Unit
    ): FlingResult {
        return animateApproach(
            scope,
            offset,
            velocity,
            if (isAboveThreshold(offset, velocity)) {
                DecayApproach(flingSpec)
            } else {
                SpecApproach(snapSpec)
            },
            onRemainingOffset
        )
    }

    suspend fun settle(
        scope: j0_2,
        offset: Float,
        velocity: Float,
        onRemainingOffset: (Float) -> Unit
    ): x.m_2 {
        // A zero offset or velocity skips animation, so onRemainingOffset is never called from
        // this path.
        if (abs(offset) == 0f || abs(velocity) == 0f) {
            return x.n_2.c(offset, velocity)
        }
        val result = animateWithSpec(scope, offset, velocity, onRemainingOffset)
        return result.animationState
    }
}
