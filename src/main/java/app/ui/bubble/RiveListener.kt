package app.ui.bubble

import app.rive.runtime.kotlin.controllers.RiveFileController
import app.rive.runtime.kotlin.core.PlayableInstance

/** Rive controller listener whose callbacks all default to doing nothing; override the ones needed. */
interface RiveListener : RiveFileController.Listener {
    override fun notifyPlay(animation: PlayableInstance) {}
    override fun notifyPause(animation: PlayableInstance) {}
    override fun notifyStop(animation: PlayableInstance) {}
    override fun notifyLoop(animation: PlayableInstance) {}
    override fun notifyStateChanged(stateMachineName: String, stateName: String) {}
}
