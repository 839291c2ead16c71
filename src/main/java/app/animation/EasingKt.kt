package app.animation

// Feeds both values through the float converter and reads back the single resulting value
fun Animatable.evaluate(start: Float, end: Float): Float {
    return (createState(Float.vectorConverter).update(toVector(start), toVector(end)) as AnimationState).currentValue()
}

/**
 * Every call builds a new DefaultAnimator; nothing is shared.
 */
fun create(config: AnimationConfig): Animatable {
    return DefaultAnimator(config)
}
