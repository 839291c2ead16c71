// Stand-in for the Rive renderer's view (app.rive:rive-android): its native library does not load on this host.
// It keeps the calls the app makes (resource, fit, play state, inputs, listeners) and draws one plain shape.
package app.rive.runtime.kotlin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.rive.runtime.kotlin.controllers.RiveFileController
import app.rive.runtime.kotlin.core.Alignment
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop
import app.rive.runtime.kotlin.core.PlayableInstance

open class RiveAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    var fit: Fit = Fit.CONTAIN
    var alignment: Alignment = Alignment.CENTER
    var resourceId: Int = 0
        private set
    var artboardName: String? = null
        private set
    var isPlaying: Boolean = false
        private set
    val numberStates = mutableMapOf<String, Float>()
    private var loop: Loop = Loop.AUTO
    private var touchPassThrough = false
    private val listeners = mutableListOf<RiveFileController.Listener>()
    private val instance = object : PlayableInstance {}
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(123, 97, 255) }

    fun setRiveResource(
        resId: Int,
        artboardName: String? = null,
        animationName: String? = null,
        stateMachineName: String? = null,
        autoplay: Boolean = true,
        fit: Fit = Fit.CONTAIN,
        alignment: Alignment = Alignment.CENTER,
        loop: Loop = Loop.AUTO,
    ) {
        // Only checks that the raw resource opens; Rive itself loads it as a Rive file.
        resources.openRawResource(resId).close()
        resourceId = resId
        this.artboardName = artboardName
        this.fit = fit
        this.alignment = alignment
        this.loop = loop
        if (autoplay) play() else invalidate()
    }

    fun setArtboardName(name: String) {
        artboardName = name
        invalidate()
    }

    fun play() {
        isPlaying = true
        listeners.forEach { it.notifyPlay(instance) }
        invalidate()
    }

    fun pause() {
        isPlaying = false
        listeners.forEach { it.notifyPause(instance) }
        invalidate()
    }

    fun stop() {
        isPlaying = false
        listeners.forEach { it.notifyStop(instance) }
        invalidate()
    }

    fun setNumberState(stateMachineName: String, inputName: String, value: Float) {
        // Only recorded in numberStates; Rive passes the value to the state machine's input.
        numberStates["$stateMachineName/$inputName"] = value
        invalidate()
    }

    fun registerListener(listener: RiveFileController.Listener) {
        listeners += listener
    }

    fun unregisterListener(listener: RiveFileController.Listener) {
        listeners -= listener
    }

    fun setTouchPassThrough(passThrough: Boolean) {
        touchPassThrough = passThrough
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = if (touchPassThrough) false else super.onTouchEvent(event)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws a circle, faded while not playing, where Rive would render the artboard.
        paint.alpha = if (isPlaying) 255 else 128
        canvas.drawCircle(width / 2f, height / 2f, minOf(width, height) / 2f, paint)
    }
}
