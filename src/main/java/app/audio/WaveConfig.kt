package app.audio

/** One wave of AudioWaveView: gradient [colors], cycles across the width, stroke (px), speed, phase, height factor and envelope centre (0..1). */
data class WaveConfig(
    val colors: IntArray,
    val frequency: Float,
    val strokeWidth: Float,
    val speed: Float,
    val phase: Float,
    val amplitude: Float,
    val center: Float,
)
