/*
 * Runs the onboarding flow in one activity. The current step in the view model picks the first
 * fragment, and each event on its event flow swaps in the next step's fragment and reports that
 * step's exposure id. The container built here stacks an avatar, the step fragment, a play toggle
 * and a thin progress bar. The avatar shows talking while the mini player's volume is nonzero.
 * Step info carrying an audio URL is played through that same player.
 */
package com.cynolin.laifufm.ui.onboarding

import android.Manifest.permission.RECORD_AUDIO
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.deviceid.BuglyReporter
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.removeFromParent
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.onboarding.MiniExoPlayerController
import app.onboarding.OnboardingViewModel
import app.telrelor.HostBuddyPreset
import app.res.AppColors
import app.ui.bubble.PlayToggleButton
import app.util.PermissionRequester
import app.host.disableClipping
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.home.side.AvatarMode
import com.cynolin.laifufm.ui.home.side.RiveAvatarState
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.github.dravedor.utils.ui.SingleFragmentActivity
import com.github.dravedor.utils.ui.replaceFragment
import com.google.android.material.progressindicator.LinearProgressIndicator
import androidx.core.view.doOnLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

class OnboardingAct : SingleFragmentActivity() {
    private val viewModel: OnboardingViewModel by viewModels()
    /**
     * Assigned only in setupContainer, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var player: MiniExoPlayerController

    override fun showFragment(frag: Fragment) {
        supportFragmentManager.replaceFragment(frag, containerId)
    }

    override fun createInitialFragment(): Fragment {
        // Collection is suspended while the activity is below STARTED, so no fragment transaction
        // is issued while it is stopped. The plain collect shows every step in order rather than
        // skipping to the latest one.
        lifecycleScope.launchWhenStarted {
            viewModel.eventFlow2.collect { step ->
                BuglyReporter.logDiag(
                    "OnboardingAct/nextStep",
                    "step=${step.name}, pageId=${step.pageId}"
                )
                showFragment(step.newInstance())
                ClickReporter.instance.reportShareTypeClick(step.exposureId)
            }
        }
        // The first fragment comes from the step flow's current value, so the initial step appears
        // without waiting for an event.
        return viewModel.stepFlow.value.newInstance().apply {
            BuglyReporter.logDiag(
                "OnboardingAct/initFrag",
                "initialStep=${viewModel.stepFlow.value.name}, pageId=${viewModel.stepFlow.value.pageId}"
            )
        }
    }

    override fun setupContainer(): View {
        BuglyReporter.logDiag("OnboardingAct/onCreateContainer", "enter")
        player = MiniExoPlayerController(this)
        // The base container is detached because addView throws IllegalStateException for a view
        // that already has a parent.
        val frag = super.setupContainer().apply { removeFromParent() }
        // Children are drawn in the order they are added, so the avatar sits lowest, then the
        // fragment and the toggle, with the indicator on top.
        val container = FrameLayout(this).apply {
            disableClipping()
            val avatarState = RiveAvatarState(context, HostBuddyPreset.Host1)
            val thumbView = avatarState.view
            val thumbWidth = dpToPx(100)
            val thumbHeight = dpToPx(100)
            val thumbParams = FrameLayout.LayoutParams(thumbWidth, thumbHeight).apply {
                topMargin = dpToPx(28)
            }
            addView(thumbView, thumbParams)
            lifecycleScope.launchWhenStarted {
                player.volumeFlow.collectLatest { volume ->
                    if (volume != 0.0) {
                        avatarState.changeAction(AvatarMode.TalkingMode(volume))
                    } else {
                        // The pause keeps the avatar from flickering to idle on brief silences.
                        // A volume emitted during the pause cancels the pending switch to idle.
                        delay(300L)
                        avatarState.changeAction(AvatarMode.IdleMode)
                    }
                }
            }
            addView(frag)
            PlayToggleButton.instance.addToLayout(this, player)
            val indicatorH = dpToPx(2)
            val indicator = LinearProgressIndicator(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    indicatorH
                )
                isIndeterminate = false
                setIndicatorColor(getColorRes(AppColors.progressIndicator))
                setTrackColor(getColorRes(AppColors.progressTrack))
                trackThickness = dpToPx(2)
                trackStopIndicatorSize = 0
                indicatorTrackGapSize = 0
                // Progress is scaled against the final step, so the bar is full only at FIN. A
                // step whose progress is half of FIN's fills half the bar.
                max = OnboardingStep.FIN.progress
            }
            // Collection restarts each time the activity returns to STARTED. The step flow exposes
            // a current value, so the latest step is applied again on restart.
            this@OnboardingAct.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
                viewModel.stepFlow.collect { step ->
                    indicator.setProgress(step.progress)
                    // keep the avatar horizontally centered in the container
                    this@apply.doOnLayout {
                        // doOnLayout waits until widths are measured, since both are zero before
                        // layout. For example, a 360px container and a 100px thumb give a
                        // translation of 130px.
                        val centerTranslateX =
                            (this@apply.width - thumbView.width) / 2f
                        thumbView.translationX = centerTranslateX
                    }
                }
            }
            addView(indicator)
        }
        setContentView(container)

        lifecycleScope.launchWhenStarted {
            viewModel.infoFlow.collect { info ->
                if (info == null) return@collect
                BuglyReporter.logDiag(
                    "OnboardingAct/stepInfo",
                    "step=${viewModel.stepFlow.value.name}, pageId=${viewModel.stepFlow.value.pageId}"
                )
                val url = info.audioUrl
                player.playUrl(url)
            }
        }
        lifecycleScope.launchWhenStarted {
            VoiceRecordOverlay.voiceEvents().collect { data ->
                if (data.header.type == "create") {
                    val tagId = VoiceRecordOverlay.currentSession().tagId
                    ClickReporter.instance.reportTagClick(tagId)
                }
            }
        }
        return container
    }

    /**
     * Built while the activity is being constructed, with the activity and the record-audio
     * permission.
     */
    val audioPermission = PermissionRequester(this, RECORD_AUDIO)

}
