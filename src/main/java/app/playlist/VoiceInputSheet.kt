/*
 * Shows a bottom sheet built in code that cannot be dragged: a rounded EditText with a send button
 * and a hidden Rive animation stacked at its bottom-end corner. The launch parameters read in
 * onCreateView choose the hint, prefill the text and feed sendMessage. Typing keeps inputText
 * current and switches the button's look and clickability. Tapping the button swaps it for the
 * animation, plays it and sends the text through VoiceMessenger. When the animation stops the
 * sheet dismisses itself, and onDismiss emits the last inputText on the shared resultFlow.
 */
package app.playlist

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.graphics.Insets
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.logD
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setTextAndMoveCursorToEnd
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.tagOf
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppKeys
import app.res.AppResources
import app.res.DimenRes
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.PlayableInstance
import app.ui.LayoutSpacing
import app.rive.runtime.kotlin.controllers.RiveFileController
import com.cynolin.laifufm.ui.home.HomeKeyboardBottomLp
import com.cynolin.laifufm.ui.voice.VoiceMessenger
import com.cynolin.laifufm.ui.voice.VoiceScene
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.github.dravedor.utils.ui.appScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/** Bottom sheet with a text input and a send button; the entered text is emitted to [resultFlow] on dismiss. */
class VoiceInputSheet : BaseBottomSheetDialog() {

    override fun configureBehavior(behavior: BottomSheetBehavior<*>) {
        super.configureBehavior(behavior)
        behavior.isDraggable = false
    }
    /**
     * Launch parameters; the text watcher replaces them when a CustomHostFewShot scene is edited.
     */
    private lateinit var lp: HomeKeyboardBottomLp
    /**
     * Latest text seen by the watcher and emitted on dismiss; it stays empty if no text change
     * ever happened.
     */
    private var inputText = ""

    /**
     * Only the bottom inset is applied, replacing the bottom padding while left, top and right
     * keep their values.
     */
    override fun applyInsets(view: View?, insets: Insets) {
        view?.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.bottom)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        lp = getLaunchParams()
        setDimAmount(0.0f)
        val root = FrameLayout(requireContext())
        root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        root.setBackgroundColorRes(AppColors.surface)
        root.setPadding(16.dpToPx(), 8.dpToPx(), 16.dpToPx(), 8.dpToPx())

        val input = EditText(root.context)
        input.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        val inputColor = input.context.resolveColor(AppColors.inputBackground)
        // Reuses the field's background if it is already a GradientDrawable, otherwise makes a new
        // one. mutate keeps the color change from reaching other drawables that share its constant
        // state.
        val inputBackground = input.background as? GradientDrawable ?: GradientDrawable()
        inputBackground.mutate()
        inputBackground.setColor(inputColor)
        inputBackground.setCornerRadius(16.dpToPx().asFloat())
        input.background = inputBackground
        // The extra 32dp at the bottom matches the 32dp send button laid over that corner, so the
        // text does not run under it.
        input.setPadding(
            LayoutSpacing.spacing(),
            LayoutSpacing.spacing(),
            LayoutSpacing.spacing(),
            LayoutSpacing.spacing() + 32.dpToPx()
        )
        input.gravity = Gravity.TOP or Gravity.START
        input.setTextSizeRes(DimenRes.textSize)
        input.setHint(if (lp.scene == VoiceScene.CustomHostGui) AppResources.hintGui else AppResources.hintDefault)
        input.setHintTextColor(getColorRes(AppColors.hint))
        input.maxHeight = 180.dpToPx()
        // Queued on the view for 150 ms, so focus and the soft keyboard are requested after
        // onCreateView has built the sheet rather than during it.
        input.postDelayed({
            input.requestFocus()
            val imm = input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 150)
        root.addView(input)

        val sendVoiceViewFlipper = ImageView(root.context)
        val sendParams = FrameLayout.LayoutParams(32.dpToPx(), 32.dpToPx())
        sendParams.setMargins(0, 0, LayoutSpacing.spacing(), LayoutSpacing.spacing())
        sendParams.gravity = Gravity.BOTTOM or Gravity.END
        sendVoiceViewFlipper.layoutParams = sendParams
        sendVoiceViewFlipper.scaleType = ImageView.ScaleType.FIT_XY
        val iconPadding = 6.dpToPx()
        sendVoiceViewFlipper.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
        val sendColor = sendVoiceViewFlipper.context.resolveColor(AppColors.sendBackground)
        val sendBackground = sendVoiceViewFlipper.background as? GradientDrawable ?: GradientDrawable()
        sendBackground.mutate()
        sendBackground.setColor(sendColor)
        sendBackground.setCornerRadius(32.dpToPx().asFloat())
        sendVoiceViewFlipper.background = sendBackground
        sendVoiceViewFlipper.setImageResource(AppDrawables.sendIcon)
        // The first change comes from filling in the initial text below
        var firstChange = true
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Blank text counts as empty. For example, "   " shows the send icon on the
                // sendBackground color with the button not clickable, while "hi" shows the stop
                // icon on the sendButtonBackground drawable and makes the button clickable.
                val empty = s.isNullOrBlank()
                inputText = s?.toString() ?: ""
                if (empty) {
                    // The rounded color background is rebuilt because the non-empty branch
                    // replaced it with a drawable resource.
                    val color = sendVoiceViewFlipper.context.resolveColor(AppColors.sendBackground)
                    val background = sendVoiceViewFlipper.background as? GradientDrawable ?: GradientDrawable()
                    background.mutate()
                    background.setColor(color)
                    background.setCornerRadius(32.dpToPx().asFloat())
                    sendVoiceViewFlipper.background = background
                } else sendVoiceViewFlipper.setBackgroundResource(AppDrawables.sendButtonBackground)
                sendVoiceViewFlipper.setImageResource(if (empty) AppDrawables.sendIcon else AppDrawables.stopIcon)
                sendVoiceViewFlipper.isClickable = !empty
                // The prefill still updates inputText and the button; only the scene switch below
                // is skipped for it.
                if (firstChange) { firstChange = false; return }
                // After the first real edit, lp becomes a fresh CustomHostGui parameter object, so
                // sendMessage uses that object's wsScene, jsonSceneId and scene instead of the
                // launch values.
                if (lp.scene == VoiceScene.CustomHostFewShot) {
                    lp = HomeKeyboardBottomLp(VoiceScene.CustomHostGui)
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        root.addView(sendVoiceViewFlipper)

        val riveView = RiveAnimationView(root.context)
        val riveParams = FrameLayout.LayoutParams(40.dpToPx(), 40.dpToPx())
        // The margins are 4dp smaller so the 40dp animation shares the 32dp button's center:
        // (spacing - 4) + 20 equals spacing + 16.
        riveParams.setMargins(0, 0, LayoutSpacing.spacing() - 4.dpToPx(), LayoutSpacing.spacing() - 4.dpToPx())
        riveParams.gravity = Gravity.BOTTOM or Gravity.END
        riveView.layoutParams = riveParams
        // Loaded without autoplay and kept hidden until the send button is tapped.
        riveView.setRiveResource(AppKeys.riveFile, autoplay = false, fit = Fit.FILL)
        riveView.visibility = View.GONE
        riveView.registerListener(object : RiveFileController.Listener {
            override fun notifyStop(animation: PlayableInstance) {
                // dismiss is posted to the view instead of being called inside the Rive callback.
                riveView.post { dismiss() }
            }
        })
        // The button is hidden once tapped, so each sheet sends at most one message, and the
        // animation's stop then closes the sheet.
        sendVoiceViewFlipper.setOnClickListener {
            sendVoiceViewFlipper.visibility = View.GONE
            riveView.visibility = View.VISIBLE
            riveView.play()
            sendMessage(input.text.toString())
        }
        // This must follow setOnClickListener, which makes the view clickable; the watcher later
        // enables the button only for non-blank text.
        sendVoiceViewFlipper.isClickable = false
        root.addView(riveView)
        // Filled last so that the watcher's first run finds the button and lp ready and sets the
        // button state from the prefilled text.
        input.setTextAndMoveCursorToEnd(lp.inputText)
        return root
    }

    fun sendMessage(text: String) {
        // Reads the current lp, which the watcher may have replaced since launch.
        logD(tagOf(lp), "send msg")
        VoiceMessenger.messageSender().sendText(
            VoiceMessenger.apiSession(),
            lp.wsScene,
            text,
            2,
            lp.jsonSceneId,
            lp.scene,
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Emits on dismiss whether or not a message was sent, so collectors also receive unsent or
        // empty text.
        appScope.launch { resultFlow.emit(inputText) }
    }

    companion object {
        /**
         * No replay, so only collectors already subscribed receive the text. The single buffer
         * slot with DROP_OLDEST keeps emit from suspending, and it replaces a value that was not
         * yet collected.
         */
        val resultFlow = MutableSharedFlow<String>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    }
}
