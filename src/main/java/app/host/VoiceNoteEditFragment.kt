/*
 * A bottom-sheet dialog for editing a short note. It builds its whole view tree in code: a title
 * row with a close icon, then a rounded input row that holds a text field and a confirm label. The
 * caller sets note before showing the dialog and sets onConfirm to react to the edit. The field
 * starts filled with note, and the confirm label stays grey and unclickable while the text is
 * blank or unchanged. Confirming writes the text back into note, calls onConfirm, then dismisses
 * the dialog.
 */
package app.host

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setTextAndMoveCursorToEnd
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setupEditText
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.createSizedLinearLayout

/**
 * 文本编辑
 */
class VoiceNoteEditFragment : BaseBottomSheetDialog() {

    /**
     * This is both input and output: it prefills the field and is the baseline for the unchanged
     * check, then the typed text overwrites it on confirm.
     */
    var note: String = ""

    /**
     * This runs on confirm after note already holds the new text, so the callback can read the
     * edited value from note.
     */
    var onConfirm: () -> Unit = {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 最外层
        val container = createSizedLinearLayout(requireContext(), -2).apply {
            val padding = dpToPx(16)
            setPadding(padding, padding, padding, padding)
        }

        // 标题、关闭按钮区域
        container.addView(FrameLayout(container.context).apply {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The title is centred while the close
            // icon sits at the end of the same full-width frame.
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dpToPx(12)
            }
            // 标题
            addView(TextView(context).apply {
                layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL)
                text = "修改声音备注"
                setTextSizeRes(DimenRes.textSizeNormal)
            })
            // 关闭按钮
            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.END)
                setImageResource(AppDrawables.icClose)
                setOnClickListener {
                    dismiss()
                }
            })
        })

        // 输入提交区域
        val inputRow = LinearLayout(container.context).apply {
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            // 圆角背景，复用已有的GradientDrawable
            val color = context.resolveColor(AppColors.inputBg)
            // The existing background is reused only when it is already a GradientDrawable, and
            // otherwise a new one is made. mutate keeps the colour and radius changes from
            // reaching other holders of the same drawable state.
            val drawable = background as? GradientDrawable ?: GradientDrawable()
            drawable.mutate()
            drawable.setColor(color)
            drawable.setCornerRadius(dpToPx(16).asFloat())
            background = drawable
            val padding = dpToPx(12)
            setPadding(padding, padding, padding, padding)
        }

        // 输入框
        val input = EditText(inputRow.context).apply {
            // Zero width with weight 1 lets the field take all the row width left after the 16 dp
            // space and the confirm label.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            setTextSizeRes(DimenRes.textSizeNormal)
            setBackgroundColor(0)
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
            hint = "修改声音备注"
            setHintTextColor(AppColors.textHint.getColorRes())
            inputType = InputType.TYPE_CLASS_TEXT
            setupEditText()
            filters = arrayOf(InputFilter.LengthFilter(10))
        }
        inputRow.addView(input)
        inputRow.addSpace(16, false)
        // 确认按钮
        val confirmButton = TextView(inputRow.context).apply {
            text = "确认"
            setTextSizeRes(DimenRes.textSizeNormal)
            setOnClickListener {
                // note is updated before onConfirm so the callback sees the edited text, and
                // dismiss runs last.
                note = input.text.toString()
                onConfirm()
                dismiss()
            }
        }
        inputRow.addView(confirmButton)

        // 内容为空或未修改时禁用确认按钮
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // With note = "ab", the text "ab" is unchanged and "  " is blank, so both disable
                // the label, while "abc" enables it.
                val disabled = editable == null || editable.isBlank() || editable.toString() == note
                confirmButton.setTextColorRes(if (disabled) AppColors.textHint else AppColors.textPrimary)
                // Clearing isClickable stops the click listener from firing; the colour change is
                // only the visual cue.
                confirmButton.isClickable = !disabled
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The watcher is attached before the starting text is filled in, so that any change event
        // from filling it can set the label state for the untouched value.
        input.setTextAndMoveCursorToEnd(note)

        // 请求焦点和显示键盘
        input.postDelayed({
            input.requestFocus()
            val imm =
                input.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 150)

        container.addView(inputRow)

        // 返回最外层
        return container
    }

}
