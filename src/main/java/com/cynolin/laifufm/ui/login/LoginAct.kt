/*
 * Hosts the welcome fragment over a full-screen looping Rive animation and ties that animation to
 * the activity lifecycle. setupContainer creates the player and builds a frame with the animation
 * under the fragment container. The lazily built PlaybackGate stops or plays riveView through the
 * top-level helpers. onPause, onResume, onStop and onDestroy forward to the gate, and onStop also
 * tears down the player.
 */
package com.cynolin.laifufm.ui.login

import android.view.View
import android.widget.FrameLayout
import androidx.core.graphics.Insets
import androidx.fragment.app.Fragment
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.applyWindowInsets
import app.lifecycle.fragment.removeFromParent
import app.login.WelcomeFragment
import app.onboarding.MiniExoPlayerController
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop
import app.ui.bubble.PlaybackGate
import com.github.dravedor.utils.ui.SingleFragmentActivity
import app.res.AppKeys

class LoginAct : SingleFragmentActivity() {

    // Lazy holder accessed via public getter
    private val controllerHolder = lazy { createController(this) }

    /**
     * Null before setupContainer and after onDestroy; the gate's helpers then skip the call.
     */
    @JvmField
    var riveView: RiveAnimationView? = null

    val controller: PlaybackGate
        get() = controllerHolder.value

    override fun createInitialFragment(): Fragment = ActivityUtils.createFragment(::WelcomeFragment)

    override fun onDestroy() {
        controller.stop()
        riveView = null
        super.onDestroy()
    }

    override fun onPause() {
        controller.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        controller.resume()
    }

    override fun onStop() {
        controller.requestPause()
        player.onDestroy(this)
        super.onStop()
    }

    override fun setupContainer(): View {
        player = MiniExoPlayerController(this)
        val view = super.setupContainer()
        // Detached from the parent super attached it to, so it can be re-added on top of the
        // animation.
        view.removeFromParent()
        val container = FrameLayout(this)
        val ctx = container.context
        val animationView = RiveAnimationView(ctx)
        riveView = animationView

        animationView.setRiveResource(
            resId = AppKeys.loginAnimation,
            loop = Loop.LOOP,
            fit = Fit.FILL,
        )
        // The animation is added first so it draws behind the fragment content.
        container.addView(animationView)
        container.addView(view)
        setContentView(container)
        // The animation stays full-screen; only the fragment content is inset from the system bars
        window.decorView.applyWindowInsets { insets ->
            applyInsetsPadding(view, insets)
        }
        return container
    }

    /**
     * Assigned in setupContainer and read in onStop, so it must be set before the activity stops.
     */
    lateinit var player: MiniExoPlayerController

    private fun applyInsetsPadding(
        v: View,
        insets: Insets,
    ) {
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }
}

private fun createController(act: LoginAct): PlaybackGate =
    PlaybackGate(
        stopStrategy = { stopAnimation(act) },
        playStrategy = { playAnimation(act) },
    )

private fun stopAnimation(act: LoginAct) {
    act.riveView?.stop()
}

private fun playAnimation(act: LoginAct) {
    act.riveView?.play()
}
