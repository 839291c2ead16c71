/*
 * A bottom-sheet dialog for recording a voice sample: it builds its view column in code, then
 * fetches the page texts on an IO coroutine and fills them in on the main thread. The title is
 * driven by titleState, which the fetch and doOnSpeak both write, so the title TextView only
 * collects it. The play button and its icon go through the audio player of a view model shared
 * with the host activity. The record button comes from addSpeakBtn, and any voice result emitted
 * by VoiceRecordOverlay closes the dialog.
 */
package app.host

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.collectOnLifecycle
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.ioDispatcher
import app.lifecycle.fragment.mainDispatcher
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeSp
import app.onboarding.VoiceButtonHost
import app.res.AppColors
import app.res.AppDrawables
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import app.util.PermissionRequester
import com.cynolin.laifufm.api.HostApi
import com.cynolin.laifufm.ui.custom.CreateHostAct
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.voice.BleRecorder
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.cynolin.laifufm.ui.voice.VoiceScene
import com.cynolin.laifufm.util.PageMeta4
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.createSizedLinearLayout
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VoiceSampleDialog : BaseBottomSheetDialog(), VoiceButtonHost {
    /**
     * Matches the default-title fallback used in doOnSpeak.
     */
    private val titleState = MutableStateFlow<String?>("克隆音色")

    /**
     * Stays null until the fetch succeeds; the play button and doOnSpeak then fall back to an
     * empty URL or built-in text. It is written on the IO dispatcher and read on the main thread.
     */
    private var pageMeta: PageMeta4? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = createSizedLinearLayout(requireContext(), 700).apply layout@{
        setPaddingDp(16, 0)

        addView(ImageView(context).apply {
            setImageResource(AppDrawables.icClose)
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = Gravity.END
                topMargin = 24.dpToPx()
                bottomMargin = 24.dpToPx()
            }
            setOnClickListener { dismiss() }
        })

        addView(TextView(context).apply {
            text = "🗣️"
            setTextSizeSp(24)
            centerTextHorizontal()
        })

        addView(TextView(context).apply {
            setTextSizeSp(24)
            setPaddingDp(0, 8)
            centerTextGravity()
            // Any assignment to titleState, from the fetch or from doOnSpeak, reaches this view
            // through the lifecycle-bound collection.
            collectOnLifecycle(titleState) { text = it }
        })

        val noteTv = TextView(context).apply {
            setTextSizeSp(16)
            centerTextHorizontal()
        }
        addView(noteTv)

        addSpace(40)

        // Assigned inside the card's apply block, which runs synchronously before the fetch
        // coroutine starts, so the coroutine always sees it initialised.
        lateinit var voiceTv: TextView
        addView(LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            12.dpToPx().let { setPadding(it, it, it, it) }

            orientation = LinearLayout.VERTICAL

            val bgColor = context.resolveColor(AppColors.cardBg)
            // Reuses an existing rounded background if there is one
            this.background = ((background as? GradientDrawable) ?: GradientDrawable()).apply {
                // mutate() gives this view its own drawable state, so setting the color and radius
                // does not change other views that share the same drawable.
                mutate()
                setColor(bgColor)
                cornerRadius = 16.dpToPx().asFloat()
            }

            addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                setImageResource(AppDrawables.cardTopIcon)
            })
            voiceTv = TextView(context).apply {
                setTextSizeSp(20)
            }.also { addView(it) }
            addView(ImageView(context).apply {
                setImageResource(AppDrawables.cardBottomIcon)
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.END
                }
            })

        })

        addSpace(20)

        // Activity-scoped, so the audio player and its playingState outlive this dialog and are
        // shared with the host activity's other fragments.
        val vm = activityViewModels<CreateProgramViewModel>().value

        addView(ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).centerLayoutParamsHorizontal()
            setOnClickListener {
                // A single tap toggles playback: pause if playing, otherwise play the example URL,
                // which is an empty string while pageMeta is still null.
                if (vm.audioPlayer.playingState.value) {
                    vm.audioPlayer.player.pause()
                } else {
                    vm.audioPlayer.playUrl(pageMeta?.exampleAudio ?: "")
                }
            }
            collectOnLifecycle(vm.audioPlayer.playingState) {
                setImageResource(if (it) AppDrawables.iconPlaying else AppDrawables.iconIdle)
            }
        })

        val exampleTitleTv = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).centerLayoutParamsHorizontal()
            setTextColorRes(AppColors.hintText)
        }
        addView(exampleTitleTv)

        addWeightedSpace()

        // The returned pair's first view is hidden while the recording overlay is shown, and its
        // second part receives the add and remove overlay callbacks.
        val sec = addSpeakBtn(
            true,
            "按住录制",
            VoiceScene.CreateHost
        )

        // While the overlay is attached, the sheet cannot be hidden and the button is gone.
        // Removal undoes these steps in reverse order.
        sec.second.setAddOverlay {
            setHideable(false)
            sec.first.visibility = View.GONE
            it.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            this.addView(it)
        }
        sec.second.setRemoveOverlay {
            this.removeView(it)
            sec.first.visibility = View.VISIBLE
            setHideable(true)
        }

        addSpace(14)

        // Any emission dismisses the dialog; the emitted value is not inspected.
        val evCall = VoiceRecordOverlay.voiceResults()
        collectOnLifecycle(evCall) {
            dismiss()
        }

        // Shows the loading indicator while the page texts are fetched
        val scope = viewLifecycleScope
        // The loading info and error handler are read on the main thread before the launch, so the
        // coroutine does not touch the fragment for them.
        val loadingInfo = BaseActivity.config().loading
        val onError = exceptionHandler
        scope.launch(ioDispatcher()) {
            try {
                if (loadingInfo != null) {
                    EventViewModel.loadingFlow.emit(loadingInfo)
                }
                // Requests page 4. If page_meta_4 is null, the !! throws NullPointerException,
                // which the catch below passes to onError. titleState is a StateFlow, so setting
                // it from IO is fine; the TextViews are set only on the main dispatcher.
                val pageMeta = HostApi.getPageMetaData(4).page_meta_4!!
                this@VoiceSampleDialog.pageMeta = pageMeta
                titleState.value = pageMeta.titleDefault
                withContext(mainDispatcher()) {
                    noteTv.text = pageMeta.note
                    voiceTv.text = pageMeta.voiceText
                    exampleTitleTv.text = pageMeta.exampleTitle
                }
            } catch (e: Exception) {
                // Rethrows CancellationException when the scope is cancelled, for example when the
                // view is destroyed, so cancellation never reaches onError.
                ensureActive()
                onError(e)
            } finally {
                // Clears the loading indicator on success, failure or cancellation, but only if
                // one was shown.
                if (loadingInfo != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }

    /**
     * Picks the title from the recording state. For example, with isSpeaking = false and
     * BleRecorder in WaitResp, the title becomes the checking text; in any other released state it
     * becomes the default text. Each case uses the fetched text when pageMeta is loaded and the
     * built-in text otherwise.
     */
    override fun doOnSpeak(isSpeaking: Boolean) {
        if (isSpeaking) {
            titleState.value = pageMeta?.titleRecording ?: "录音中，请开始朗读"
        } else {
            if (BleRecorder.state.value == BleRecorder.RecordState.WaitResp) {
                titleState.value = pageMeta?.titleInspecting ?: "录音校验中，请稍等..."
            } else {
                titleState.value = pageMeta?.titleDefault ?: "克隆音色"
            }
        }
    }

    /**
     * Resolved from the host activity on each access; under any other activity type, error()
     * throws IllegalStateException.
     */
    override val permissionRequester: PermissionRequester
        get() {
            return when (val act = requiredActivity) {
                is CustomHostAct -> act.recordAudioPermission
                is CreateHostAct -> act.recordAudioPermission
                else -> error("CreateHostDialog must run under CustomHostAct or CreateHostAct")
            }
        }

    /**
     * Gives VoiceButtonHost this dialog as the fragment it works with.
     */
    override val fragment: Fragment
        get() = this
}
