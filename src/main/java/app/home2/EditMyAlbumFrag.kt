package app.home2

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.setupEditText
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.centerTextVertical
import app.lifecycle.fragment.collectWithLifecycle
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.ioDispatcher
import app.ui.UiFactory.loadImage
import app.lifecycle.fragment.mainDispatcher
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.setTextAndMoveCursorToEnd
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.shownotes.TwoActionConfirmDialog
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.ui.sidebar.EditMyAlbumLp
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.github.dravedor.utils.ui.exceptionHandler

class EditMyAlbumFrag : LinearLayoutFragment() {

    private val viewModel: CoverBitmapModel by viewModels()

    override val binding by lazy { SaveButtonItem(this, R.string.save.getAppString()) }

    override fun LinearLayout.setupLayout() {
        val layout = this
        layout.setBackgroundColorRes(R.color.page_bg)
        layout.setHorizontalPaddingDp(16)

        // Throws ClassCastException if the page was launched with a different parameter type.
        val albumLp = ActivityUtils.getLaunchParams(this@EditMyAlbumFrag) as EditMyAlbumLp
        val initialName = albumLp.albumName.trim()
        val initialIntro = albumLp.albumIntro.trim()
        val initialCover = albumLp.albumCover

        var leaveFlagged = false
        lateinit var nameEt: EditText
        lateinit var descEt: EditText
        lateinit var nameCountTv: TextView
        lateinit var descCountTv: TextView

        val imagePicker = ImagePicker(this@EditMyAlbumFrag) { bitmap ->
            viewModel.setCover(bitmap)
            // The cover collector refreshes as well. This call updates the save state as soon as a
            // bitmap is picked.
            refreshCounters(nameEt, descEt, nameCountTv, descCountTv, initialName, initialIntro)
        }

        val ctx = layout.context

        // ── 1. 封面区域（图片 128×128 + 右下角铅笔图标）──
        layout.addSpace(24)
        // Clipping is disabled here and on the container so the pencil, shifted 12dp past the
        // cover's edge, is still drawn.
        layout.clipChildren = false
        val coverContainer = FrameLayout(ctx).apply {
            clipChildren = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
        }
        val coverImageView = ImageView(coverContainer.context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(128), dpToPx(128))
            scaleType = ImageView.ScaleType.CENTER_CROP
            roundCorners(16) // RoundRect 16dp
        }
        coverImageView.loadImage(initialCover)
        coverContainer.addView(coverImageView)

        // 铅笔图标
        val pencilView = ImageView(coverContainer.context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                gravity = Gravity.BOTTOM or Gravity.END
            }
            // 向右偏移一点点 (12dp)
            translationX = dpToPx(12).toFloat()
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.ic_edit)
        }
        coverContainer.addView(pencilView)

        coverContainer.setOnClickListener { imagePicker.pickImage() }
        layout.addView(coverContainer)

        // ── 2. 名称区域（56dp 高度）──
        layout.addSpace(24)
        val nameBox = LinearLayout(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56)
            )
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            val bgColor = context.resolveColor(R.color.input_bg)
            // A new LinearLayout has no background, so a fresh GradientDrawable is created. mutate
            // keeps colour and radius changes from reaching a shared drawable state.
            val bg = (background as? GradientDrawable) ?: GradientDrawable()
            bg.mutate()
            bg.setColor(bgColor)
            bg.cornerRadius = dpToPx(16).asFloat()
            background = bg
            setHorizontalPaddingDp(16)
        }

        nameEt = EditText(nameBox.context).apply {
            // Zero width with weight 1 gives the field all space left after the counter's
            // wrap-content width.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            centerTextVertical()
            setPadding(0, 0, 0, 0)
            setBackgroundResource(0)
            setTextSizeRes(R.dimen.text_normal)
            setTextColorRes(R.color.text_main)
            setHint(R.string.album_name_hint)
            setHintTextColor(R.color.text_hint.getColorRes())
            inputType = InputType.TYPE_CLASS_TEXT
            setupEditText()
            // The counter's "/10" below assumes this limit. The intro's 200 matches "/200" the
            // same way.
            filters = arrayOf(InputFilter.LengthFilter(10))
        }
        nameBox.addView(nameEt)

        nameCountTv = TextView(nameBox.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Only the start padding is changed, to separate the counter from the text.
            setPadding(dpToPx(8), paddingTop, paddingRight, paddingBottom)
            setTextSizeRes(R.dimen.text_normal)
            setTextColorRes(R.color.text_hint)
        }
        nameBox.addView(nameCountTv)
        layout.addView(nameBox)

        // ── 3. 介绍区域（160dp 高度，16dp 内边距）──
        layout.addSpace(12)
        val introBox = LinearLayout(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(160)
            )
            orientation = LinearLayout.VERTICAL
            val bgColor = context.resolveColor(R.color.input_bg)
            val bg = (background as? GradientDrawable) ?: GradientDrawable()
            bg.mutate()
            bg.setColor(bgColor)
            bg.cornerRadius = dpToPx(16).asFloat()
            background = bg
            // 16dp内边距
            val padding = dpToPx(16)
            setPadding(padding, padding, padding, padding)
        }

        descEt = EditText(introBox.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f  // 填充剩余空间
            )
            centerTextVertical()
            setPadding(0, 0, 0, 0)
            setBackgroundResource(0)
            gravity = Gravity.TOP or Gravity.START  // 文字从上方开始
            setTextSizeRes(R.dimen.text_normal)
            setTextColorRes(R.color.text_main)
            setHint(R.string.album_intro_hint)
            setHintTextColor(R.color.text_hint.getColorRes())
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            filters = arrayOf(InputFilter.LengthFilter(200))
        }
        introBox.addView(descEt)

        // 介绍计数TV放在右下角
        descCountTv = TextView(introBox.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
            }
            setTextSizeRes(R.dimen.text_normal)
            setTextColorRes(R.color.text_hint)
        }
        introBox.addView(descCountTv)
        layout.addView(introBox)

        // ── Setup interactions ──
        nameEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = refreshCounters(nameEt, descEt, nameCountTv, descCountTv, initialName, initialIntro)
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        descEt.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = refreshCounters(nameEt, descEt, nameCountTv, descCountTv, initialName, initialIntro)
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The watchers are already attached, so this and the intro setText below refresh the
        // counters and the save state.
        nameEt.setTextAndMoveCursorToEnd(initialName)
        // 初次进页面延迟150ms弹出键盘
        nameEt.postDelayed(
            object : Runnable {
                // The delay gives the view time to attach and gain focus, since showSoftInput
                // needs a focused, attached view.
                override fun run() {
                    nameEt.requestFocus()
                    val imm = nameEt.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(nameEt, InputMethodManager.SHOW_IMPLICIT)
                }
            }, 150
        )
        descEt.setText(initialIntro)

        // Show the picked cover bitmap, or the original cover when none is picked
        viewModel.coverState.collectWithLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { bitmap ->
            if (bitmap == null) {
                coverImageView.loadImage(initialCover)
            } else {
                coverImageView.setImageBitmap(bitmap)
            }
            refreshCounters(nameEt, descEt, nameCountTv, descCountTv, initialName, initialIntro)
        }

        // Sets the counters and save state once even if neither text change fires.
        refreshCounters(nameEt, descEt, nameCountTv, descCountTv, initialName, initialIntro)
        binding.save.setOnClickListener {
            saveAlbum(nameEt, descEt, initialName, initialIntro, albumLp) { leaveFlagged = true }
        }

        // Back press: confirm if there are unsaved changes
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Once leaveFlagged is set by a save or a confirmed leave, back presses no longer
                // prompt.
                if (!leaveFlagged && hasChanges(nameEt, descEt, initialName, initialIntro)) {
                    showLeaveEditDialog { leaveFlagged = true }
                } else {
                    // Disabling this callback before re-dispatching lets the dispatcher skip it
                    // and reach the next handler, such as the default pop. Re-enabling afterwards
                    // keeps the guard active if the page is still shown.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
        // The callback is tied to the activity's lifecycle, so it would outlive this view. The
        // observer below removes it when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), callback)
        // Clean up on destroy
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) callback.remove()
        })
    }

    private fun saveAlbum(nameEt: EditText, descEt: EditText, initialName: String, initialIntro: String, albumLp: EditMyAlbumLp, onSaved: () -> Unit) {
        val trimmedName = nameEt.text?.toString()?.trim() ?: ""
        val trimmedDesc = descEt.text?.toString()?.trim() ?: ""
        // Same rules as the save button colour: a blank name or no change does nothing.
        if (trimmedName.isEmpty()) return
        if (!hasChanges(nameEt, descEt, initialName, initialIntro)) return

        // May be null, in which case no loading state is shown.
        val waitingEvent = BaseActivity.config().loading
        val errorHandler = exceptionHandler
        viewLifecycleScope.launch(ioDispatcher()) {
            try {
                waitingEvent?.let { EventViewModel.loadingFlow.emit(it) }
                // Only a picked cover is uploaded. Otherwise null is passed and no new cover is
                // sent.
                val uploadedCover = viewModel.coverState.value?.let { bitmap ->
                    SmsAuthApi.uploadBitmap(bitmap)
                }
                AlbumApi.updateAlbum(albumLp.albumId, trimmedName, trimmedDesc, uploadedCover)
                postEvent(albumLp.albumId, uploadedCover)
                // onSaved runs before popPage, so the back callback does not treat the pop as
                // leaving with unsaved changes.
                withContext(mainDispatcher()) {
                    onSaved()
                    this@EditMyAlbumFrag.popPage()
                }
            } catch (e: Exception) {
                // If the job was cancelled, for example because the page went away, this rethrows
                // the cancellation instead of reporting it as an error.
                ensureActive()
                errorHandler(e)
            } finally {
                // Runs on success, failure and cancel alike, so the loading state is always
                // cleared when a loading event is configured.
                waitingEvent?.let { EventViewModel.loadingFlow.emit(null) }
            }
        }
    }

    private fun showLeaveEditDialog(onLeaving: () -> Unit) {
        val d = ComponentDialog(requireContext())
        val contentView = ComposeView(requireContext()).apply {
            setContent {
                TwoActionConfirmDialog(
                    title = "是否放弃编辑?",
                    rightText = "放弃",
                    leftText = "留下",
                    onRightClick = {
                        d.dismiss()
                        onLeaving()
                        this@EditMyAlbumFrag.popPage()
                    },
                    onLeftClick = { d.dismiss() },
                )
            }
        }
        d.setContentView(contentView)
        d.show()
        // The window background is cleared so the dialog's own composed shape shows. The width is
        // fixed at 310dp and the height wraps its content.
        d.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        d.window?.setLayout(dpToPx(310), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun refreshCounters(
        nameEt: EditText,
        descEt: EditText,
        nameCountTv: TextView,
        descCountTv: TextView,
        initialName: String,
        initialIntro: String,
    ) {
        val trimmedName = nameEt.text?.toString()?.trim() ?: ""
        val changed = hasChanges(nameEt, descEt, initialName, initialIntro)
        // The button is enabled only when the trimmed name is non-blank and something differs from
        // the initial values.
        val saveEnabled = !trimmedName.isBlank() && changed
        binding.save.setTextColorRes(if (saveEnabled) R.color.save_enabled else R.color.save_disabled)
        binding.save.setClickable(saveEnabled)
        // Counts use the raw, untrimmed length, while saving uses the trimmed text. For example, "
        // ab " shows 5/10 but saves "ab".
        val nameLen = nameEt.text?.length ?: 0
        val descLen = descEt.text?.length ?: 0
        nameCountTv.text = "$nameLen/10"
        descCountTv.text = "$descLen/200"
    }

    // True when the name, the intro or the cover differs from what the page was opened with
    private fun hasChanges(
        nameEt: EditText,
        descEt: EditText,
        initialName: String,
        initialIntro: String
    ): Boolean {
        val currentName = nameEt.text?.toString()?.trim() ?: ""
        val currentDesc = descEt.text?.toString()?.trim() ?: ""
        // Both sides are trimmed: the initial values at load, the current ones here. Adding only
        // spaces around the text is not a change. Any picked cover counts as a change, even if it
        // is the same image.
        return currentName != initialName || currentDesc != initialIntro || viewModel.coverState.value != null
    }

    companion object {
        val idCounter = MutableStateFlow(0)
        /**
         * No replay, one extra buffer slot and DROP_OLDEST, so tryEmit never fails. With no
         * collector, the value is simply dropped.
         */
        val eventFlow = MutableSharedFlow<Pair<Long, String>>(0, 1, BufferOverflow.DROP_OLDEST)

        fun postEvent(albumId: Long?, cover: String?) {
            // Compare-and-set loop: every call raises idCounter by exactly one, even when nothing
            // is emitted, and concurrent callers each get their own increment.
            while (true) {
                val cid = idCounter.value
                val nid = cid + 1
                if (idCounter.compareAndSet(cid, nid)) {
                    // An event is emitted only for a known album with a non-blank uploaded cover.
                    if (albumId != null && cover != null && cover.trim().isNotEmpty())
                        eventFlow.tryEmit(Pair(albumId, cover))
                    return
                }
            }
        }
    }
}
