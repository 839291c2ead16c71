// Stand-in for the Rive renderer's core types (see RiveAnimationView): no native library is loaded.
package app.rive.runtime.kotlin.core

import android.content.Context

object Rive {
    var initialized = false
        private set

    fun init(context: Context) {
        initialized = true
    }
}

enum class Fit { FILL, CONTAIN, COVER, FIT_WIDTH, FIT_HEIGHT, NONE, SCALE_DOWN }

enum class Alignment { TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }

enum class Loop { ONESHOT, LOOP, PINGPONG, AUTO }

interface PlayableInstance
