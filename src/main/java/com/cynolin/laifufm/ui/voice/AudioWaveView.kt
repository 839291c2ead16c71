/*
 * Draws four overlapping sine waves whose height follows an amplitude set from outside.
 * setTargetAmplitude only stores a clamped target. An endless ValueAnimator invalidates the view
 * on every frame, and onDraw eases the drawn amplitude toward the target and advances each wave's
 * phase by the time elapsed since the view was attached. Each wave is a sine shaped by a Gaussian
 * window around its own centre. It is drawn with its own Paint and Path, which setWaveConfigs
 * rebuilds. The gradient shaders need a non-zero width, so they are only created once
 * onSizeChanged runs.
 */
package com.cynolin.laifufm.ui.voice

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import app.audio.WaveConfig
import app.lifecycle.fragment.dpToPx
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

class AudioWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 动画起始时间（纳秒）
    private var startNanos = 0L
    // 目标波形幅度（0~1）
    @Volatile private var targetAmplitude = 0f

    // 当前幅度（0~1）
    private var currentAmplitude = 0f

    // 波形配置列表，定义整体结构
    private var waveConfigs = emptyList<WaveConfig>()

    // 为各波形构建 Paint 和 Path
    private val strokePaints = mutableListOf<Paint>()
    /**
     * These lists are index-aligned with waveConfigs, and onDraw indexes all three by the same
     * position. rebuildPaints keeps their sizes equal.
     */
    private val wavePaths = mutableListOf<Path>()

    // 用于生成微动
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        // The animated value is never read. The listener only triggers a redraw on every frame,
        // and the actual motion comes from System.nanoTime in onDraw.
        duration = 2000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { invalidate() }
    }

    /**
     * This is the Gaussian width, measured as a fraction of the view width. At a distance of 0.3
     * from a wave's centre the weight is e^-1, about 0.37. At 0.6 it is e^-4, about 0.018.
     */
    private val activeWidth = 0.3f // 控制 活跃段的宽度

    /**
     * Returns exp(-((x - center)/activeWidth)^2), which is 1 at the centre and falls off
     * symmetrically on both sides.
     */
    private fun gaussian(x: Float, center: Float): Float {
        return exp(-((x - center) / activeWidth).pow(2))
    }

    init {
        applyDefaultConfigs()
    }

    private fun applyDefaultConfigs() {
        val primaryColor = Color.parseColor("#6200EE")
        val primaryColorAlpha = Color.parseColor("#996200EE")

        val secondaryColor = Color.parseColor("#9575CD")
        val secondaryColorAlpha = Color.parseColor("#809575CD")

        val accentColor = Color.parseColor("#FFD600")
        val accentColorAlpha = Color.parseColor("#66FFD600")

        // 其它颜色
        val OtherColor = Color.parseColor("#2979FF")
        val OtherColorAlpha = Color.parseColor("#4D2979FF")


        val strokeWidth = 2.dpToPx()

        // 四个波形配置：主干 + 三个辅助
        val configs = listOf(
            // 主要波形
            WaveConfig(
                colors = intArrayOf(primaryColor, primaryColorAlpha),
                frequency = 1.1f,
                strokeWidth = strokeWidth * 1.2f,
                speed = 4.0f,
                phase = 0f,
                amplitude = 1.5f,
                center = 0.5f
            ),
            // 辅助波形1
            WaveConfig(
                colors = intArrayOf(secondaryColor, secondaryColorAlpha),
                frequency = 0.9f,
                strokeWidth = strokeWidth * 1.0f,
                speed = 2.0f,
                phase = 1.5f,
                amplitude = 0.9f,
                center = 0.3f
            ),
            // 辅助波形2
            WaveConfig(
                colors = intArrayOf(accentColor, accentColorAlpha),
                frequency = 0.7f,
                strokeWidth = strokeWidth * 0.8f,
                speed = 2.8f,
                phase = 3.0f,
                amplitude = 0.6f,
                center = 0.7f
            ),
            // 辅助波形3
            WaveConfig(
                colors = intArrayOf(OtherColor, OtherColorAlpha),
                frequency = 0.6f,
                strokeWidth = strokeWidth * 0.8f,
                speed = 3.2f,
                phase = 4.5f,
                amplitude = 0.6f,
                center = 0.2f
            )
        )
        // This runs from init while width is still 0, so updateShaders returns early. Shaders are
        // attached later in onSizeChanged.
        setWaveConfigs(configs)
    }

    private fun rebuildPaints() {
        strokePaints.clear()
        wavePaths.clear()
        waveConfigs.forEach { config ->
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = config.strokeWidth
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            strokePaints.add(strokePaint)
            wavePaths.add(Path())
        }
        updateShaders()
    }

    private fun updateShaders() {
        // Skips the update before layout, when there is no width for the gradient, and when the
        // paints have not been rebuilt for the current configs.
        if (width == 0 || strokePaints.size != waveConfigs.size) return

        waveConfigs.forEachIndexed { index, config ->
            val shader = LinearGradient(
                0f, 0f, getWidth().toFloat(), 0f,
                config.colors, null, Shader.TileMode.CLAMP
            )
            strokePaints[index].shader = shader
        }
    }

    /**
     * 供外部更新声音振幅
     */
    fun setTargetAmplitude(amplitude: Float) {
        // Values outside 0..1 are clamped, for example 1.7 becomes 1 and -0.2 becomes 0.
        this.targetAmplitude = amplitude.coerceIn(0f, 1f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resetting the start time here makes every wave restart from its base phase each time the
        // view is attached.
        startNanos = System.nanoTime()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Without cancelling, the infinite animator would keep invalidating a detached view.
        animator.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 平滑振幅
        // 新的振幅（0.1倍新目标 + 0.9倍当前）
        currentAmplitude =
            currentAmplitude * 0.9f + targetAmplitude * 0.1f


        val midY = height / 2f
        val maxAmplitude = height * 0.4f * currentAmplitude  // 最大振幅为视图高度的40%

        // 计算经过的时间（秒）
        val timeSec = if (startNanos != 0L)
            (System.nanoTime() - startNanos) / 1_000_000_000f
        else 0f

        // 绘制每个波形
        waveConfigs.forEachIndexed { index, config ->
            val paint = strokePaints[index]
            val wavePath = wavePaths[index]
            wavePath.reset()

            wavePath.moveTo(0f, midY)

            // 计算当前波形的相位（带时间动画）
            val phase = config.phase + timeSec * config.speed
            // A config amplitude above 1 can push the peak past the view. For example, with height
            // 200, a current amplitude of 1 and amplitude 1.5, the peak is 200*0.4*1.5 = 120,
            // which is larger than midY = 100. The clamp below handles this.
            val amplitudeFactor = config.amplitude * maxAmplitude

            // The curve is sampled every 2 px from 0 up to width. With an odd width the last point
            // lands at width - 1.
            for (i in 0..width step 2) {
                val x = i.toFloat()
                val progress = x / width
                // 函数约束
                val envelope = gaussian(progress, config.center) * amplitudeFactor

                // 正弦波公式 y = A * sin(2π(fx + φ))
                val y = envelope * sin(
                    2 * Math.PI * (config.frequency * progress + phase)
                ).toFloat()

                // 限制波形在视图范围内
                val clampedY =
                    y.coerceIn(-midY + paint.strokeWidth, midY - paint.strokeWidth)
                wavePath.lineTo(x, midY + clampedY)
            }
            canvas.drawPath(wavePath, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient spans the width, so it must be rebuilt whenever the width changes.
        updateShaders() // 尺寸变化时更新渐变效果
    }

    /**
     * Rebuilds the paints and paths to match the new list and schedules a redraw. Shaders are only
     * applied if the view already has a width.
     */
    fun setWaveConfigs(configs: List<WaveConfig>) {
        this.waveConfigs = configs
        rebuildPaints()
        invalidate()
    }
}
