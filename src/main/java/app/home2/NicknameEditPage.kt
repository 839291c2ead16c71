package app.home2

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.backgroundDispatcher
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.centerTextVertical
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.mainDispatcher
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setupEditText
import app.lifecycle.fragment.setTextAndMoveCursorToEnd
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import com.cynolin.laifufm.api.UserApi
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes
import com.github.dravedor.utils.ui.exceptionHandler

class NicknameEditPage : LinearLayoutFragment() {

    private val toolbar by lazy { createToolbar(this) }
    override val binding: SaveButtonItem get() = toolbar
    override fun LinearLayout.setupLayout() {
        setHorizontalPaddingDp(16)
        addSpace(20)
        // Assumes a signed-in user; any other user state makes this cast throw when the page is
        // built.
        val original = (UserProfile.userState.value as UserProfile.User).info.nickname
        val editBox = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, dpToPx(56))
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            val bgColor = context.resolveColor(AppColors.inputBackground)
            val current = background
            val drawable = (current as? GradientDrawable) ?: GradientDrawable()
            drawable.mutate()
            drawable.setColor(bgColor)
            drawable.cornerRadius = asFloat(dpToPx(16))
            background = drawable
            setHorizontalPaddingDp(16)
            val textEdit = EditText(context).apply {
                layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
                centerTextVertical()
                setPadding(0, 0, 0, 0)
                setTextCursorDrawable(0)
                setTextSizeRes(DimenRes.body).setTextColorRes(AppColors.primaryText)
                setHint(AppResources.nicknameHint)
                setHintTextColor(getColorRes(AppColors.hint))
                inputType = InputType.TYPE_CLASS_TEXT
                setupEditText()
                // Caps typed or pasted text at 10 characters, the same limit shown by the counter.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
            }
            addView(textEdit)
            val tipView = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(-2, -2)
                setPadding(dpToPx(8), paddingTop, paddingRight, paddingBottom)
                setTextSizeRes(DimenRes.body).setTextColorRes(AppColors.secondaryText)
            }
            addView(tipView)
            textEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    onNicknameChanged(textEdit, original, tipView)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            // The watcher is attached first, so setting the current nickname here runs
            // onNicknameChanged once: the save button starts disabled and the counter shows the
            // length.
            textEdit.setTextAndMoveCursorToEnd(original)
            // Runs 150 ms later, once the field is attached and can take focus; showing the
            // keyboard earlier may have no effect.
            textEdit.postDelayed({
                textEdit.requestFocus()
                val inputMethodManager =
                    textEdit.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(textEdit, InputMethodManager.SHOW_IMPLICIT)
            }, 150)
            binding.save.setOnClickListener { onSaveClick(textEdit, original) }
        }
        addView(editBox)
        addSpace(16)
        val tipView = TextView(context).apply {
            setTextSizeRes(DimenRes.body).setTextColorRes(AppColors.secondaryText)
            setText(AppResources.nicknameTip)
        }
        addView(tipView)
    }

    private fun onSaveClick(textEdit: EditText, original: String) {
        // Trimmed before the checks, so adding only leading or trailing spaces never counts as a
        // change.
        val inputNickname = textEdit.text.toString().trim()
        // Repeats the enablement rule, so a click never sends an invalid or unchanged nickname,
        // whatever the button's clickable state.
        if (NicknameValidator.isValid(inputNickname) && inputNickname != original) {
            updateNickname(inputNickname)
        }
    }

    private fun updateNickname(newNickname: String) {
        // Read before switching to the background dispatcher.
        val scope = viewLifecycleScope
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        scope.launch(backgroundDispatcher()) {
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                UserApi.updateNickname(newNickname)
                refreshUserInfo()
            } catch (e: Exception) {
                // If the scope was cancelled, this rethrows the cancellation instead of reporting
                // it as an error.
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }

    /**
     * Runs only after a successful update; on failure the page stays open so the user can retry.
     */
    private suspend fun refreshUserInfo() {
        UserProfile.setRefreshEnabled(true)
        UserProfile.refreshIfNeeded()
        withContext(mainDispatcher()) { this@NicknameEditPage.popPage() }
    }

    private fun onNicknameChanged(textEdit: EditText, original: String, tipView: TextView) {//检查昵称是否符合规范，并更新保存按钮和字数
        val currentNickname = textEdit.text.toString().trim()
        val isUnchanged = currentNickname == original
        val isValid = NicknameValidator.isValid(currentNickname)
        // Save is enabled only when the trimmed text differs from the current nickname and passes
        // validation.
        val isEnabled = !isUnchanged && isValid
        binding.save.setTextColorRes(
            if (isEnabled)
                AppColors.saveEnabled else
                AppColors.saveDisabled
        )
        binding.save.isClickable = isEnabled
        // Counts the trimmed text, e.g. "  abc " shows "3/10".
        tipView.text = "${currentNickname.length}/10"
    }

    companion object {
        private fun createToolbar(page: NicknameEditPage) = SaveButtonItem(page, getAppString(AppResources.save))
    }
}
