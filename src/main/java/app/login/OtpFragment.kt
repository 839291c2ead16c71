/*
 * Builds the four-digit verification-code screen in code: a toolbar, a hint, the phone number from
 * the shared LoginViewModel, a row of four single-digit boxes and a resend label with a countdown.
 * The boxes share one list and an isUpdating flag. Typing, pasting and backspace move focus
 * between them, and filling all four calls viewModel.login. Each emission of viewModel.events
 * clears the boxes and focuses the first one again. The resend label runs a 60-second countdown
 * and then lets the user call sendCode again.
 */
package app.login

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.centerLayoutHorizontal
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.launchInViewLifecycleScope
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.strokeRes
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import app.lifecycle.fragment.asFloat
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes
import app.ui.LayoutSpacing
import app.ui.TitleToolbarView
import app.util.DeviceInfo
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.addToolbarTo
import kotlinx.coroutines.delay

class OtpFragment : LinearLayoutFragment() {
    private val viewModelDelegate: LoginViewModel by activityViewModels()
    private val viewModel: LoginViewModel get() = viewModelDelegate

    override fun LinearLayout.setupLayout() {
        TitleToolbarView(requireContext(), "").addToolbarTo(this)
        addSpace(48)

        val hintView = TextView(context).apply {
            centerTextHorizontal()
            setText(AppResources.codeHint)
            setTextSizeRes(DimenRes.TextBody)
        }
        addView(hintView)

        // Phone number label
        val phoneLabel = TextView(context).apply {
            centerTextHorizontal()
            setBold().setTextSizeSp(24)
        }
        val phoneFlow = viewModel.phone
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            phoneFlow.collect { phone ->
                phoneLabel.text = formatPhone(phone)
            }
        }
        addView(phoneLabel)

        // OTP input row
        val otpRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            centerLayoutHorizontal()
            setPadding(paddingLeft, LayoutSpacing.verticalPadding(), paddingRight, LayoutSpacing.verticalPadding())
        }

        val editTexts = mutableListOf<EditText>()
        var isUpdating = false
        // Each box is a quarter of the screen width left after 52 dp, capped at 56 dp. For
        // example, on a 1080 px screen where dpToPx(52)=156 and dpToPx(56)=168, (1080-156)/4 =
        // 231, which is capped to 168 px.
        val boxSize = ((DeviceInfo.getScreenWidth() - dpToPx(52)) / 4).coerceAtMost(dpToPx(56))

        // Each box captures its own index, which the listeners below use to find its neighbours in
        // editTexts.
        repeat(4) { index ->
            EditText(otpRow.context).apply {
                editTexts.add(this)
                // 8dp gap between boxes
                val lp = LinearLayout.LayoutParams(boxSize, boxSize)
                if (index == 1) {
                    val gap = dpToPx(8)
                    lp.setMargins(lp.leftMargin, lp.topMargin, gap, lp.bottomMargin)
                } else if (index < 3) {
                    val gap = dpToPx(8)
                    lp.setMargins(lp.leftMargin, lp.topMargin, gap, lp.bottomMargin)
                }
                layoutParams = lp
                val fillColor = context.resolveColor(AppColors.inputBackground)
                // The background set here is reused by the focus listener. mutate() keeps colour
                // and radius changes from reaching any drawable state shared with other views.
                val boxDrawable = background as? GradientDrawable ?: GradientDrawable()
                boxDrawable.mutate()
                boxDrawable.setColor(fillColor)
                boxDrawable.setCornerRadius(dpToPx(16).asFloat())
                background = boxDrawable
                setTextSizeRes(DimenRes.TitleCardLarge).setBold()
                centerTextGravity()
                setHorizontalPaddingDp(16)
                inputType = InputType.TYPE_CLASS_NUMBER
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // isUpdating blocks the nested onTextChanged calls caused by the setText
                        // calls below, so a paste is spread across the boxes only once.
                        if (isUpdating || s == null) return

                        val input = s.toString()
                        // A paste or multi-character entry puts one character in each box from
                        // this index onward, and characters past the last box are dropped. Pasting
                        // "1234" into box 0 fills all four boxes and focuses box 3. Pasting "123"
                        // into box 2 puts "1" and "2" in boxes 2 and 3, drops "3" and focuses box
                        // 3. The current box is also reset to a single character.
                        if (input.length > 1) {
                            isUpdating = true
                            // 多位输入，从当前索引开始填充
                            input.forEachIndexed { i, char ->
                                val targetIndex = index + i
                                if (targetIndex < editTexts.size) {
                                    editTexts[targetIndex].setText(char.toString())
                                    if (i == input.length - 1 || targetIndex == editTexts.size - 1) {
                                        editTexts[targetIndex].requestFocus()
                                        editTexts[targetIndex].setSelection(editTexts[targetIndex].length())
                                    }
                                }
                            }

                            // Auto verify when all filled
                            val fullCode = editTexts.joinToString("") { it.text }
                            // The joined code reaches four characters only when every box holds
                            // exactly one character.
                            if (fullCode.length == 4) {
                                viewModel.login(fullCode)
                            }
                            isUpdating = false
                            return
                        }
                        // An empty input, such as a cleared box, matches neither branch, so
                        // clearing never moves focus or triggers login.
                        if (input.length == 1) {
                            if (index < editTexts.size - 1) {
                                otpRow.getChildAt(index + 1)?.requestFocus()
                            }

                            // Auto verify when all filled
                            val fullCode = editTexts.joinToString("") { it.text }
                            if (fullCode.length == 4) {
                                viewModel.login(fullCode)
                            }
                        }
                    }
                })
                // The focus listener rebuilds the same rounded fill and changes only the stroke:
                // accent while focused, outline otherwise.
                setOnFocusChangeListener { _, hasFocus ->
                    val focusColor = context.resolveColor(AppColors.inputBackground)
                    val focusDrawable = background as? GradientDrawable ?: GradientDrawable()
                    focusDrawable.mutate()
                    focusDrawable.setColor(focusColor)
                    focusDrawable.setCornerRadius(dpToPx(16).asFloat())
                    focusDrawable.strokeRes(if (hasFocus) AppColors.accent else AppColors.outline)
                    background = focusDrawable
                }
                setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                        // A delete key press on an already empty box moves focus back and clears
                        // the previous box. Returning true consumes the key. On box 0, or on a box
                        // that still has text, the key passes through unchanged.
                        if (text.isEmpty() && index > 0) {
                            editTexts[index - 1].requestFocus()
                            editTexts[index - 1].setText("")
                            return@setOnKeyListener true
                        }
                    }
                    false
                }
                // Only the first box asks for focus and the soft keyboard, 500 ms after setup,
                // through the view's message queue.
                if (index == 0) {
                    postDelayed({
                        requestFocus()
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                    }, 500)
                }
                otpRow.addView(this)
            }
        }

        val eventsFlow = viewModel.events
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Every event clears all four boxes, which causes no login because empty input is
            // ignored. It then refocuses box 0 and reopens the keyboard after 150 ms.
            eventsFlow.collect {
                editTexts.forEach { edit ->
                    edit.setText("")
                }
                editTexts.first().apply {
                    postDelayed({
                        requestFocus()
                        val imm =
                            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                    }, 150)
                }
            }
        }
        addView(otpRow)

        // Resend button with countdown
        val resendButton = TextView(context).apply {
            centerTextHorizontal()
            setTextSizeRes(DimenRes.TextBody)
        }

        // Each run disables the label and counts down from "60s" to "1s" in one-second steps. It
        // then restores the plain label in the accent colour and makes it clickable again.
        val startCountdown = {
            launchInViewLifecycleScope {
                resendButton.isClickable = false
                resendButton.setTextColorRes(AppColors.textDisabled)
                for (i in 0 until 60) {
                    resendButton.text = "${getAppString(AppResources.resendLabel)} ${60 - i}s"
                    delay(1000)
                }
                resendButton.text = getString(AppResources.resendLabel)
                resendButton.isClickable = true
                resendButton.setTextColorRes(AppColors.accent)
            }
        }
        // A click restarts the countdown before requesting a new code through sendCode(false).
        resendButton.setOnClickListener {
            startCountdown()
            viewModel.sendCode(false)
        }
        // The first countdown starts after setOnClickListener, which makes the view clickable, so
        // the countdown's isClickable = false is applied last.
        startCountdown()
        addView(resendButton)
    }
}
