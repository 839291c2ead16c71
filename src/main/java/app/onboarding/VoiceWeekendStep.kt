/*
 * Onboarding voice step that shows a title, an icon with a VoiceRecordOverlay attached, and a bold
 * caption. It first writes this step's dataMsgType onto the Onboarding player scene, and then
 * builds the overlay with that scene. While the view is started, it listens to
 * VoiceRecordOverlay.speakingFlow. A true event stops the activity's player, and a false event
 * advances past this step through viewModel.advanceStep.
 */
package app.onboarding

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.FlowEventCollector
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setBold
import app.res.AppDrawables
import app.res.AppResources
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay

open class VoiceWeekendStep : OnboardingStepFragment() {
    override val step = OnboardingStep.VUI_WEEKEND

    /**
     * Subclasses override this value; setupLayout copies it onto the player scene.
     */
    open val dataMsgType: Byte = 3

    override fun LinearLayout.setupLayout() {
        val layout = this
        val voiceScene = LfExoPlayerManager.PlayerScene.Onboarding
        // Set before the overlay below is constructed with this scene, so the overlay is built
        // with this step's value.
        voiceScene.dataMsgType = dataMsgType

        // Top spacing
        layout.addSpace(156)

        layout.addTitle()

        // Takes up the free space between the title and the icon, which pushes the icon and
        // caption toward the bottom.
        layout.addWeightedSpace()

        // The cast requires the host activity to be OnboardingAct; any other host throws
        // ClassCastException.
        val activity = requireActivity() as OnboardingAct
        val audioPermission = activity.audioPermission

        val iconView = ImageView(layout.context)
        val params = LinearLayout.LayoutParams(80.dpToPx(), 80.dpToPx())
        params.centerLayoutParamsHorizontal()
        // The negative margin pulls the caption up by 6dp, into the icon's 80dp box.
        params.bottomMargin = -(6.dpToPx())
        iconView.layoutParams = params
        iconView.scaleType = ImageView.ScaleType.FIT_XY
        iconView.setImageResource(AppDrawables.voiceWeekendIcon)
        // This step keeps no reference to the overlay.
        VoiceRecordOverlay(voiceScene, iconView, audioPermission, 30, mode = 2)
        layout.addView(iconView)

        val textView = TextView(layout.context)
        textView.centerTextHorizontal()
        textView.setBold()
        textView.setText(AppResources.voiceWeekendText)
        layout.addView(textView)

        layout.addSpace(24)

        val voiceEvents = VoiceRecordOverlay.speakingFlow
        // A true event stops the activity's player. A false event asks the view model to advance
        // from this step.
        val onVoiceEvent: suspend (Boolean) -> Unit = { active ->
            if (active) {
                (requireActivity() as OnboardingAct).player.player.stop()
            } else {
                viewModel.advanceStep(step)
            }
        }
        // Events are collected only while the view lifecycle is at least STARTED, and collection
        // ends when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            voiceEvents.collect(FlowEventCollector(onVoiceEvent))
        }
    }
}
