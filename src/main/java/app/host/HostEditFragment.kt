/*
 * Builds, in code, a scrollable form for editing a host's avatar, nickname, personality text and
 * cloned voice, with a finish button at the bottom. The shared state lives in hostVm.store:
 * pageMetaState sets the titles and which fields are required, voiceState holds the current voice,
 * headBitmap holds a picked avatar, and events pushes host data into the inputs. Text edits and
 * avatar picks call refreshAction, which buildEditForm points at updateFinishButton as its last
 * step so the button label can follow the form. Save, close and back-press handling are local
 * functions inside buildEditForm that share one leaving flag.
 */
package app.host

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.dialog.AlertBuilder
import app.util.PermissionRequester
import app.res.AppColors
import app.res.AppDimens
import app.res.AppDrawables
import app.res.AppRaws
import app.res.AppStrings
import app.res.AppStyles
import app.rive.runtime.kotlin.RiveAnimationView
import app.ui.LayoutSpacing
import app.ui.bubble.ActionMenu
import app.ui.bubble.showPopup
import app.ui.UiFactory.loadThumbnail
import app.ui.UiFactory.setToggleStyle
import app.ui.UiFactory.styleAsButton
import app.ui.UiFactory.setPillStyle
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.hideKeyboard
import app.lifecycle.fragment.listenInsets
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setDrawables
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setupEditText
import app.lifecycle.fragment.strokeRes
import app.home2.ImagePicker
import app.home2.ToolbarWithCancel
import com.cynolin.laifufm.ui.custom.CreateHostAct
import com.cynolin.laifufm.ui.custom.CreateHostLp
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.cynolin.laifufm.util.HostInfoEdit
import com.cynolin.laifufm.util.PageMeta3
import com.github.dravedor.utils.ui.createLinearLayout
import com.github.dravedor.utils.ui.LinearLayoutFragment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sets up its whole view tree in setupLayout. The fields it reads are filled by the builder
 * methods, so the order of those builder calls matters.
 */
class HostEditFragment : LinearLayoutFragment() {
    /**
     * hostVm belongs to this fragment, while voiceVm is shared with the activity and supplies the
     * audio player and loadCreatedHosts.
     */
    private val hostVm: ChatViewModel by viewModels()
    private val voiceVm: CreateProgramViewModel by activityViewModels()

    /**
     * Reads the state's current value on every access rather than keeping a copy, so the
     * isXMissing checks always see the latest required flags.
     */
    internal val pageMeta: PageMeta3 get() = hostVm.store.pageMetaState.value
    private val topBar: ToolbarWithCancel by lazy { ToolbarWithCancel(this, "") }
    override val binding: ToolbarWithCancel get() = topBar

    /**
     * Starts as a no-op. The text watchers and the setText("") calls in the builders run before
     * buildEditForm assigns updateFinishButton at its end, so those early refreshes do nothing.
     */
    internal var refreshAction: () -> Unit = {}

    private lateinit var avatarIv: ImageView
    private lateinit var nameEt: EditText
    private lateinit var descEt: EditText
    private lateinit var finishBtn: TextView

    /**
     * Looked up on every access from the hosting activity. Any activity other than the two matched
     * types throws, so cloning a voice only works under those hosts.
     */
    private val hostCallbacks: PermissionRequester
        get() = when (val activity = requireActivity()) {
            is CustomHostAct -> activity.recordAudioPermission
            is CreateHostAct -> activity.recordAudioPermission
            else -> throw IllegalStateException("CreateHostFrag must be hosted by CustomHostAct or CreateHostAct")
        }

    /**
     * Reports a missing avatar only when pageMeta requires one and neither a picked bitmap nor a
     * non-blank stored headUrl exists. A stored URL counts even if no new image was picked.
     */
    private fun isHeadshotMissing(): Boolean {
        if (!pageMeta.headshotRequired) return false
        return hostVm.store.headBitmap == null && hostVm.store.inputHost?.headUrl.isNullOrBlank()
    }

    /**
     * Returns false whenever personality is optional; otherwise true for null, empty or
     * whitespace-only text.
     */
    private fun isPersonalityMissing(): Boolean {
        if (!pageMeta.personalityRequired) return false
        return descEt.text.isNullOrBlank()
    }

    /**
     * Same rule as the personality check, applied to the nickname input.
     */
    private fun isNicknameMissing(): Boolean {
        if (!pageMeta.nicknameRequired) return false
        return nameEt.text.isNullOrBlank()
    }

    /**
     * The voice counts as present as soon as voiceState carries any voiceId; the note and URL are
     * not checked.
     */
    private fun isVoiceMissing(): Boolean {
        if (!pageMeta.voiceRequired) return false
        return hostVm.store.voiceState.value.voiceId == null
    }

    /**
     * Hands the collection to repeatOnLifecycleOwner with STARTED on the view's lifecycle.
     * collectLatest cancels a still-running action when a newer value arrives, so UI updates never
     * pile up.
     */
    private fun <T> Flow<T>.launchWatch(action: suspend (T) -> Unit) {
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) { this@launchWatch.collectLatest(action) }
    }

    /**
     * Collects for the whole view-lifecycle scope, including while the view is stopped. It is used
     * where values must not be missed, such as voice results, playback state, host events and the
     * invite channel.
     */
    private fun <T> Flow<T>.launchInScope(action: suspend (T) -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch { this@launchInScope.collectLatest(action) }
    }

    /**
     * Reuses the view's existing GradientDrawable or makes a new one. mutate() detaches its state
     * so that recoloring does not change other views sharing the same drawable. The radius is
     * given in dp and converted to pixels.
     */
    private fun roundBackground(view: View, colorRes: Int, radiusDp: Int) {
        val color = resolveColor(view.context, colorRes)
        val drawable = view.background as? GradientDrawable ?: GradientDrawable()
        drawable.mutate()
        drawable.setColor(color)
        drawable.setCornerRadius(asFloat(radiusDp.dpToPx()))
        view.background = drawable
    }

    /**
     * The form content is built first, because buildEditForm assigns the lateinit views and
     * handlers. Only then are the toolbar styled and the content wrapped in a ScrollView.
     */
    override fun LinearLayout.setupLayout() {
        val scroll = ScrollView(this.context)
        val content = createLinearLayout(scroll.context)
        buildEditForm(content)
        // A raised Z makes the toolbar draw above sibling content that has a lower elevation.
        binding.toolbar.translationZ = 1f
        binding.titleView.setBold()
        binding.cancel.setBold()
        binding.toolbar.setPaddingDp(16, 0)
        binding.toolbar.setBackgroundColorRes(AppColors.barBg)
        binding.back.visibility = View.GONE
        scroll.addView(content)
        this.addView(scroll)
        hostVm.store.pageMetaState.launchWatch { binding.titleView.text = it.title }
    }

    /**
     * When required, puts the required-mark drawable on the left with 4dp padding. Otherwise it
     * clears both the drawable and the padding, so toggling the flag back and forth leaves no
     * stray gap.
     */
    private fun TextView.applyRequiredIndicator(required: Boolean) {
        compoundDrawablePadding = if (required) 4.dpToPx() else 0
        setDrawables(
            left = if (required) getDrawableFrom(AppDrawables.requiredMark) else null,
        )
    }

    /**
     * Builds the personality title and a 128dp rounded box holding descEt. This must run before
     * anything reads descEt, such as isPersonalityMissing or the save handlers.
     */
    private fun buildPersonalitySection(layout: LinearLayout) {
        val title = TextView(layout.context).apply {
            setTextSizeRes(AppDimens.bodyText)
            text = pageMeta.personalityTitle
            setBold()
            setPadding(paddingLeft, paddingTop, paddingRight, LayoutSpacing.itemGap())
        }
        layout.addView(title)
        hostVm.store.pageMetaState.launchWatch { title.text = it.personalityTitle }

        val box = LinearLayout(layout.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 128.dpToPx())
            roundBackground(this, AppColors.inputBg, 20)
            val padding = 16.dpToPx()
            setPadding(padding, padding, padding, padding)
        }

        descEt = EditText(box.context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            setPadding(0, 0, 0, 0)
            setBackgroundColor(0)
            gravity = Gravity.START or Gravity.TOP
            setTextSizeRes(AppDimens.bodyText).setTextColorRes(AppColors.inputText)
            setHintTextColor(AppColors.hintText.getColorRes())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Input is capped at 99 characters; longer pasted text is cut by the filter.
            filters = arrayOf(InputFilter.LengthFilter(99))
        }
        box.addView(descEt)
        descEt.doAfterTextChanged { refreshAction() }
        // Fires the watcher once; at this point refreshAction is still the initial no-op.
        descEt.setText("")

        // Keeps the required mark and the hint in step with pageMeta as it changes.
        hostVm.store.pageMetaState.launchWatch {
            title.applyRequiredIndicator(it.personalityRequired)
            descEt.setHint(it.personalityHint)
        }

        layout.addView(box)
    }

    /**
     * Builds the voice title, the clone/invite buttons and the row for an existing voice.
     * voiceState decides which of the two rows is visible.
     */
    fun buildVoiceSection(layout: LinearLayout) {
        val current = hostVm.store
        // Each result from the record overlay replaces voiceState as a whole. It is collected even
        // while stopped, so a recording that finishes in the background still lands.
        VoiceRecordOverlay.voiceResults().launchInScope { current.voiceState.value = it }

        val title = TextView(layout.context).apply {
            setTextSizeRes(AppDimens.bodyText)
            // The initial text comes from the current pageMeta; the collector below rewrites it
            // whenever voiceRequired changes.
            text = if (pageMeta.voiceRequired) "(必填)音色克隆" else "音色克隆"
            setBold()
            setPadding(paddingLeft, paddingTop, paddingRight, LayoutSpacing.titleGap())
        }
        hostVm.store.pageMetaState.launchWatch {
            title.applyRequiredIndicator(it.voiceRequired)
            title.text = if (it.voiceRequired) "(必填)音色克隆" else "音色克隆"
        }
        // The section title text and its enabled state follow voiceRequired like the clone and
        // invite buttons.
        hostVm.store.pageMetaState.launchWatch { title.isEnabled = it.voiceRequired }
        layout.addView(title)

        val panel = LinearLayout(layout.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 120.dpToPx())
        }

        val cloneRow = LinearLayout(panel.context).apply {
            orientation = LinearLayout.HORIZONTAL
            applyDividerStyle(AppColors.divider, 10)
        }

        val cloneBtn = FrameLayout(cloneRow.context).apply {
            // A width of 0 with weight 1 on both buttons splits the row evenly between clone and
            // invite.
            layoutParams = LinearLayout.LayoutParams(0, 48.dpToPx(), 1f)
            roundBackground(this, AppColors.buttonBg, 32)
        }
        val cloneText = TextView(cloneBtn.context).apply {
            layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
            text = "克隆我的音色"
            setTextColorRes(AppColors.buttonText)
            setTextSizeRes(AppDimens.bodyText)
            setBold()
            compoundDrawablePadding = 2.dpToPx()
            setDrawables(left = getDrawableFrom(AppDrawables.cloneVoice))
        }
        hostVm.store.pageMetaState.launchWatch { cloneText.isEnabled = it.voiceRequired }
        cloneBtn.addView(cloneText)
        cloneBtn.setOnClickListener { onCloneVoiceClick() }
        cloneRow.addView(cloneBtn)

        val inviteBtn = TextView(cloneRow.context).apply {
            text = "邀请朋友克隆音色"
            setBold()
            layoutParams = LinearLayout.LayoutParams(0, 48.dpToPx(), 1f)
            centerTextGravity()
            // Same mutate-and-reuse pattern as roundBackground, but with a transparent fill and an
            // outline stroke instead of a solid color.
            val drawable = background as? GradientDrawable ?: GradientDrawable()
            drawable.mutate()
            drawable.setColor(0)
            drawable.setCornerRadius(asFloat(32.dpToPx()))
            drawable.strokeRes(AppColors.outline)
            background = drawable
            setTextSizeRes(AppDimens.bodyText)
            // Inviting first saves the current name and personality text through saveAndRefresh.
            setOnClickListener { onInviteClick(current) }
        }
        hostVm.store.pageMetaState.launchWatch { inviteBtn.isEnabled = it.voiceRequired }
        cloneRow.addView(inviteBtn)
        panel.addView(cloneRow)

        val voiceRow = LinearLayout(panel.context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 56.dpToPx())
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            roundBackground(this, AppColors.inputBg, 20)
            setHorizontalPaddingDp(16)
        }

        val noteText = TextView(voiceRow.context).apply {
            setTextSizeRes(AppDimens.bodyText)
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        voiceRow.addView(noteText)

        voiceRow.addView(ImageView(voiceRow.context).apply {
            setImageResource(AppDrawables.more)
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                marginEnd = LayoutSpacing.edgeGap()
                marginStart = LayoutSpacing.itemGap()
            }
            setOnClickListener { showVoiceMenu(current, it) }
        })

        // The Rive view does not autoplay, and its enabled state follows playingState. Touch
        // pass-through lets taps on it reach voiceRow's play listener.
        val playingView = RiveAnimationView(voiceRow.context).apply {
            layoutParams = LinearLayout.LayoutParams(24.dpToPx(), 24.dpToPx())
            setRiveResource(AppRaws.voicePlaying, autoplay = false)
            setTouchPassThrough(true)
        }
        voiceVm.audioPlayer.playingState.launchInScope { playingView.isEnabled = it }
        voiceRow.addView(playingView)

        // A tap anywhere else on the row plays the stored voice. The more icon has its own
        // listener for the menu.
        voiceRow.setOnClickListener { onPlayVoice(current) }

        // Clone buttons while no voice exists, the voice row once one does
        current.voiceState.launchWatch { voice ->
            val hasVoice = voice.voiceId != null
            cloneRow.isVisible = !hasVoice
            voiceRow.isVisible = hasVoice
            // A null note is shown as empty text rather than as the string "null".
            noteText.text = voice.voiceNote ?: ""
        }
        panel.addView(voiceRow)
        layout.addView(panel)
    }

    /**
     * Opens a popup anchored to the more icon and fills it from populateVoiceMenu.
     */
    private fun showVoiceMenu(host: HostEditViewModel, anchor: View) {
        anchor.showPopup {
            populateVoiceMenu(host, this)
        }
    }

    /**
     * Each item dismisses the menu first. Editing opens VoiceNoteEditFragment seeded with the
     * current note and writes it back on confirm; deleting goes through a confirmation dialog.
     */
    private fun populateVoiceMenu(host: HostEditViewModel, menu: ActionMenu) {
        menu.addItem(AppStrings.editNote, AppDrawables.edit) {
            menu.dismiss()
            VoiceNoteEditFragment().apply {
                note = host.voiceState.value.voiceNote ?: ""
                onConfirm = { applyVoiceEdit(host) }
                show(this@HostEditFragment.childFragmentManager, "edit")
            }
        }
        menu.addItem(AppStrings.deleteVoice, AppDrawables.delete) {
            menu.dismiss()
            showDeleteVoiceDialog(host)
        }
    }

    private fun VoiceNoteEditFragment.applyVoiceEdit(host: HostEditViewModel) {
        // update with copy changes only voiceNote, so the voice's id and URL stay as they were.
        host.voiceState.update { it.copy(voiceNote = this.note) }
    }

    /**
     * The positive button keeps the voice and the negative button deletes it, so the destructive
     * choice sits on the negative side.
     */
    private fun showDeleteVoiceDialog(host: HostEditViewModel) {
        val builder = AlertBuilder(requireContext(), AppStyles.dialogTheme)
        builder.setTitle("是否删除声音？")
        builder.setPositiveButton("保留") { dialog, _ -> keepVoiceConfirm(dialog) }
        builder.setNegativeButton("删除") { dialog, _ -> deleteVoice(host, dialog) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun keepVoiceConfirm(dialog: DialogInterface) {
        dialog.dismiss()
    }

    private fun deleteVoice(host: HostEditViewModel, dialog: DialogInterface) {
        dialog.dismiss()
        // Replaces the whole voice state with a default-constructed Voice; the voiceState
        // collector in buildVoiceSection then redraws the rows.
        host.voiceState.value = HostInfoEdit.Voice()
    }

    private fun onPlayVoice(host: HostEditViewModel) {
        // A missing URL is passed as empty text instead of null.
        voiceVm.audioPlayer.playUrl(host.voiceState.value.voiceUrl ?: "")
    }

    /**
     * isLoading is set before refreshAction so that updateFinishButton treats the form as busy: a
     * loading form never gets the empty-form style, even when every field is blank.
     */
    private fun onInviteClick(host: HostEditViewModel) {
        host.isLoading = true
        refreshAction()
        host.saveAndRefresh(nameEt.text.toString(), descEt.text.toString())
    }

    /**
     * Shows the agreement dialog at once if record-audio permission is already granted; otherwise
     * it asks first and shows the dialog from the request callback.
     */
    private fun onCloneVoiceClick() {
        val activity = requireActivity()
        val callbacks = hostCallbacks

        if (callbacks.hasPermission(activity)) showAgreementDialog() else callbacks.request(activity) { showAgreementDialog() }
    }

    private fun showAgreementDialog() {
        AgreementFragment().show(childFragmentManager, "agreement")
    }

    /**
     * The avatar image and the upload pill both open the same picker.
     */
    private fun onAvatarImageClick(picker: ImagePicker) {
        picker.pickImage()
    }

    private fun onAvatarUploadClick(picker: ImagePicker) {
        picker.pickImage()
    }

    /**
     * The bitmap is stored before refreshAction so that isHeadshotMissing and updateFinishButton
     * already see it.
     */
    private fun onAvatarPicked(bitmap: Bitmap) {
        hostVm.store.headBitmap = bitmap
        avatarIv.setImageBitmap(bitmap)
        refreshAction()
    }

    private fun adjustForIme(layout: LinearLayout, value: Insets) {
        // Lifts the form by half the keyboard height; for example, a bottom inset of 800px gives
        // translationY of -400.
        layout.translationY = -value.bottom / 2f
    }

    /**
     * On a touch-down that reaches the layout, clears focus from whichever text field holds it and
     * hides the keyboard. The hide is posted with a delay of 0 so it runs on a later message,
     * after focus has moved. Returning false leaves the touch unconsumed.
     */
    private fun onNameDescTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            when {
                nameEt.hasFocus() -> {
                    nameEt.clearFocus()
                    nameEt.postDelayed({ nameEt.hideKeyboard() }, 0)
                }

                descEt.hasFocus() -> {
                    descEt.clearFocus()
                    descEt.postDelayed({ descEt.hideKeyboard() }, 0)
                }
            }
        }
        return false
    }

    /**
     * Order matters here. The views are created and assigned, the events collector starts before
     * submitHost, and refreshAction is wired last, once every lateinit view exists.
     */
    fun buildEditForm(layout: LinearLayout) {
        layout.setHorizontalPaddingDp(16)
        hostVm.handler = voiceVm::loadCreatedHosts
        // true once a save or leave has been started; cleared again whenever the form changes
        var leaving = false
        val avatarPicker = ImagePicker(this) { onAvatarPicked(it) }

        // force saves right away; otherwise the finish button runs the checked save
        fun submitEdit(force: Boolean) {
            leaving = true
            if (!force) {
                // The non-forced path clicks the finish button, so it runs onSaveClick with its
                // missing-field check.
                finishBtn.performClick()
                return
            }
            val host = hostVm.store
            val name = nameEt.text.toString()
            val description = descEt.text.toString()
            // The forced save passes a callback that always returns true, instead of the
            // IncompleteItemsChecker used by onSaveClick.
            host.saveHostWithCallback(name, description) { true }
        }

        // Collects labels for missing fields in a fixed order: avatar, nickname, voice,
        // personality. For example, with only nickname and voice required and both empty, the
        // checker receives those two labels in that order.
        fun onSaveClick() {
            leaving = true
            val missing = arrayListOf<String>()
            if (isHeadshotMissing()) missing += "头像"
            if (isNicknameMissing()) missing += "昵称"
            if (isVoiceMissing()) missing += "音色克隆"
            if (isPersonalityMissing()) missing += "人设性格"
            val host = hostVm.store
            host.saveHostWithCallback(nameEt.text.toString(), descEt.text.toString(), IncompleteItemsChecker(missing, this@HostEditFragment)::invoke)
        }

        // Saving from the close dialog forces the save past the missing-field check.
        fun onSaveConfirmed(dialog: DialogInterface) {
            dialog.dismiss()
            submitEdit(true)
        }

        // Sets leaving before popping, so a back press while the page is closing pops instead of
        // saving again.
        fun onDiscardConfirmed(dialog: DialogInterface) {
            dialog.dismiss()
            leaving = true
            popPage()
        }

        // A form that is blank, has no avatar and no voice, and is not loading closes without
        // asking. Any content, or a save still loading, brings up the save-or-discard dialog. A
        // null inputHost counts as having no stored avatar.
        fun onCloseClick() {
            val s = hostVm.store
            val edit = s.inputHost
            val isEmpty = nameEt.text.isNullOrBlank() && descEt.text.isNullOrBlank() &&
                s.headBitmap == null && edit?.headUrl.isNullOrBlank() &&
                s.voiceState.value.voiceId == null
            val loading = s.isLoading
            if (isEmpty && !loading) {
                leaving = true
                popPage()
                return
            }
            val builder = AlertBuilder(requireContext(), AppStyles.dialogTheme)
            builder.setTitle("是否保存本次编辑内容")
            builder.setPositiveButton("保存") { dialog, _ -> onSaveConfirmed(dialog) }
            builder.setNegativeButton("放弃") { dialog, _ -> onDiscardConfirmed(dialog) }
            val dialog = builder.create()
            dialog.show()
        }

        fun updateFinishButton() {
            // Any form change clears leaving, so the next back press saves again instead of
            // popping.
            leaving = false

            val s = hostVm.store
            // Returns early with no host to edit, leaving the button label as it was.
            val current = s.inputHost ?: return
            val isEmpty = nameEt.text.isNullOrBlank() && descEt.text.isNullOrBlank() &&
                s.headBitmap == null && current.headUrl.isNullOrBlank() &&
                s.voiceState.value.voiceId == null
            val loading = s.isLoading
            when {
                // An empty, idle form keeps the toggled style with the save label. Otherwise the
                // label is the done text only when no required field is missing; for example, a
                // required personality left blank keeps the save label.
                isEmpty && !loading -> finishBtn.run { setToggleStyle(true); text = "保存" }

                else -> {
                    val hasMissing = isNicknameMissing() || isPersonalityMissing() || isHeadshotMissing() || isVoiceMissing()
                    finishBtn.run {
                        setToggleStyle(false)
                        text = if (hasMissing) "保存" else "完成"
                    }
                }
            }
        }

        val headTitle = TextView(layout.context).apply {
            text = pageMeta.headshotTitle
            setTextSizeRes(AppDimens.bodyText)
            setBold()
            setPadding(16.dpToPx(), 20.dpToPx(), paddingRight, 32.dpToPx())
        }
        hostVm.store.pageMetaState.launchWatch { headTitle.text = it.headshotTitle }
        layout.addView(headTitle)

        layout.addView(FrameLayout(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(64.dpToPx(), 64.dpToPx()).centerLayoutParamsHorizontal()
            val avatar = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(64.dpToPx(), 64.dpToPx())
                scaleType = ImageView.ScaleType.CENTER_CROP
                roundCorners(64)
                setOnClickListener { onAvatarImageClick(avatarPicker) }
            }
            addView(avatar)
            // onAvatarPicked and the events collector write to this view, so it must be assigned
            // before either can run.
            avatarIv = avatar
        })

        layout.addView(FrameLayout(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = 8.dpToPx(); bottomMargin = 28.dpToPx()
            }.centerLayoutParamsHorizontal()
            setPaddingDp(16, 6)

            roundBackground(this, AppColors.buttonBg, 32)

            addView(TextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
                text = "上传主持人头像"
                setTextColorRes(AppColors.buttonText)
                setTextSizeRes(AppDimens.bodyText)
                setBold()
                compoundDrawablePadding = 4.dpToPx()

                setDrawables(left = getDrawableFrom(AppDrawables.upload))
            })

            setOnClickListener { onAvatarUploadClick(avatarPicker) }
        })

        val nameTitle = TextView(layout.context).apply {
            setTextSizeRes(AppDimens.bodyText)
            text = pageMeta.nicknameTitle
            setBold()
            setPadding(paddingLeft, paddingTop, paddingRight, LayoutSpacing.titleGap())
        }
        hostVm.store.pageMetaState.launchWatch { nameTitle.text = it.nicknameTitle }
        layout.addView(nameTitle)

        layout.addView(LinearLayout(layout.context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 56.dpToPx()).apply {
                topMargin = LayoutSpacing.itemGap(); bottomMargin = 20.dpToPx()
            }

            centerLayoutVertical()
            roundBackground(this, AppColors.inputBg, 20)
            setPaddingDp(16, 0)

            val input = EditText(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
                setupEditText()
                setPadding(0, 0, 0, 0)
                setBackgroundColor(0)
                setTextSizeRes(AppDimens.bodyText).setTextColorRes(AppColors.inputText)
                hint = "主持人名称"
                setHintTextColor(AppColors.hintText.getColorRes())
                inputType = InputType.TYPE_CLASS_TEXT
                setPillStyle(false)
                // Nicknames are capped at 10 characters.
                filters = arrayOf(InputFilter.LengthFilter(10))
            }
            addView(input)
            nameEt = input
            input.doAfterTextChanged { refreshAction() }
            // Like the personality field, this refresh happens while refreshAction is still a
            // no-op.
            input.setText("")
        })

        // Called after the name row, so the sections appear in this order on screen.
        buildPersonalitySection(layout)
        layout.addSpace(20)
        buildVoiceSection(layout)

        // Starts with the save label and the toggled style until the first refreshAction restyles
        // it.
        val finish = TextView(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 48.dpToPx()).apply {
                setMargins(0, 0, 0, 36.dpToPx())
            }

            text = "保存"
            styleAsButton()
            setToggleStyle(true)
            setOnClickListener { onSaveClick() }
        }
        layout.addView(finish)
        finishBtn = finish

        layout.listenInsets(false, WindowInsetsCompat.Type.ime()) {
            adjustForIme(layout, it)
        }

        // Each pushed edit fills the name, personality and avatar. The setText calls fire the text
        // watchers, so refreshAction runs for each filled field.
        hostVm.store.events.launchInScope { edit ->
            nameEt.setText(edit.name)
            descEt.setText(edit.personality)
            avatarIv.loadThumbnail(edit.headUrl)
        }

        // Called after the events collector is launched. The host from the launch
        // parameters is what the observer fills the form with.
        hostVm.store.submitHost(getLaunchParams<CreateHostLp>())

        // Each value from the invite channel is submitted as a host as well, while the view's
        // scope lives.
        VoiceInviteManager.getLatestChannel().launchInScope { hostVm.store.submitHost(it) }

        layout.setOnTouchListener { view, event -> onNameDescTouch(view, event) }

        // On the first back press while leaving is false, submitEdit(false) sets leaving and
        // clicks the finish button; a second back press then pops the page.
        val backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (leaving) popPage() else submitEdit(false)
            }
        }
        // The callback is registered with the activity as its owner, so it would outlive this
        // view. The observer removes it when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backCallback)
        viewLifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) backCallback.remove()
            }
        })

        binding.cancel.setOnClickListener { onCloseClick() }

        // Assigned last, so that updateFinishButton never reads a lateinit view that has not been
        // set yet.
        refreshAction = { updateFinishButton() }
    }
}
