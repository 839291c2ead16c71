/*
 * Builds the phone-number entry screen as a vertical layout: a toolbar, a title, a rounded +86
 * input row, an agreement checkbox with tappable terms and privacy links, and a send-code button
 * at the bottom. Each edit in the input goes to the activity-scoped LoginViewModel through
 * onPhoneChanged, and the button's style is switched from viewModel.phone. A local agreementOkFlow
 * holds the checkbox state. Pressing the button without agreement shows AgreementDialog, and each
 * later emission of AgreementDialog.dismissEvents marks agreement and requests the code. All
 * collectors are bound to viewLifecycleOwner, so they stop when the view is destroyed.
 */
package app.login

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels

import app.ui.LayoutSpacing
import app.ui.TitleToolbarView
import app.ui.UiFactory.setToggleStyle
import app.ui.UiFactory.styleAsButton

import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.centerLayoutHorizontal
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.centerTextVertical
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.collectWithLifecycle
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.listenInsets
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import app.lifecycle.fragment.setupEditText

import com.cynolin.laifufm.ui.web.LinkTarget
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.addToolbarTo

import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 手机号录入界面。
 *
 * 未同意协议时点击提交会先弹出协议对话框；同意后才发送验证码。
 */
class PhoneLoginFragment : LinearLayoutFragment() {

    /**
     * Scoped to the host activity, so the phone value outlives this fragment's view and is read
     * back by setText below when the view is rebuilt.
     */
    private val viewModel: LoginViewModel by activityViewModels()

    /**
     * Children stack in addView order, and the weighted Space near the end pushes the button to
     * the bottom.
     */
    override fun LinearLayout.setupLayout() {

        centerLayoutHorizontal()

        // 工具条
        TitleToolbarView(requireContext(), "").addToolbarTo(this)

        addSpace(48)

        // 标题
        addView(TextView(context).apply {
            centerTextHorizontal()
            setText(AppResources.phoneLoginTitle)
            setBold()
            setTextSizeSp(24)
        })

        // 手机号输入行
        addView(LinearLayout(context).apply {

            // Fixed 316x56 dp row with 36 dp side margins; sectionMargin supplies the top and
            // bottom spacing.
            layoutParams = LinearLayout.LayoutParams(dpToPx(316), dpToPx(56)).apply {
                setMargins(dpToPx(36), LayoutSpacing.sectionMargin(), dpToPx(36), LayoutSpacing.sectionMargin())
            }
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
            val inputBackgroundColor = context.resolveColor(AppColors.inputBackground)
            // Reuses an existing GradientDrawable background if there is one, else creates one;
            // mutate keeps the color and corner changes off any drawable state shared with other
            // views.
            background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                mutate()
                setColor(inputBackgroundColor)
                cornerRadius = dpToPx(16).asFloat()
            }

            setHorizontalPaddingDp(16)

            // 国家区号「+86」
            addView(
                TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // The country code is fixed label text and is never part of the value sent to
                    // the view model.
                    text = "+86"
                    setTextSizeRes(DimenRes.textSizeInput)
                        .setTextColorRes(AppColors.textPrimary)
                    // 与手机号输入框之间留出水平间距
                    setPadding(paddingLeft, paddingTop, dpToPx(20), paddingBottom)
                }
            )

            // MATCH_PARENT width in this horizontal row fills the space left after the +86 label.
            addView(EditText(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
                centerTextVertical()
                // Padding and background are cleared so the row's rounded background and padding
                // are the only framing.
                setPadding(0, 0, 0, 0)
                setBackgroundColor(0)
                setTextSizeRes(DimenRes.textSizeInput)
                    .setTextColorRes(AppColors.textPrimary)
                setHint(AppResources.phoneInputHint)
                setHintTextColor(AppColors.textSecondary.getColorRes())
                // Set before the TextWatcher is attached, so this prefill does not call
                // onPhoneChanged.
                setText(viewModel.phone.value)

                // 稍后获取焦点并弹出键盘
                postDelayed({
                    // Runs 150 ms later via postDelayed, after this setup has returned;
                    // SHOW_IMPLICIT is a request the system may decline.
                    requestFocus()
                    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }, 150)

                // The phone keyboard can also produce characters such as + or -, so the text is
                // not guaranteed to be digits; the button check tests for that.
                inputType = InputType.TYPE_CLASS_PHONE

                setupEditText()

                // 最多录入 11 位
                filters = arrayOf(InputFilter.LengthFilter(11))
                // Text typed or pasted is cut to 11 characters by the LengthFilter, and every
                // change, including deleting down to empty, reaches the view model.
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) = Unit

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) = Unit

                    override fun afterTextChanged(s: Editable?) {
                        // Fires after each edit, so the view model sees every intermediate value,
                        // e.g. "138" and then "1380".
                        viewModel.onPhoneChanged(s.toString())
                    }
                })
            })

        })

        // 协议勾选与协议文本
        val agreementOkFlow = MutableStateFlow(false)
        // agreementOkFlow is created inside this view build, so agreement starts unchecked each
        // time the view is recreated; it drives the checkbox icon and gates the send button.
        addView(
            LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                orientation = LinearLayout.HORIZONTAL
                centerLayoutVertical()
                // 勾选图标
                addView(
                    ImageView(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        setPadding(paddingLeft, paddingTop, LayoutSpacing.iconGap(), paddingBottom)
                        // A StateFlow hands its current value to a new collector, so the unchecked
                        // icon is shown right away.
                        agreementOkFlow.collectWithLifecycle(viewLifecycleOwner) { checked ->
                            setImageResource(
                                if (checked) AppDrawables.checkboxChecked
                                else AppDrawables.checkboxUnchecked
                            )
                        }

                        setOnClickListener {
                            // 切换勾选状态
                            do {
                                // compareAndSet flips the value and retries if another write lands
                                // between the read and the set.
                                val value = agreementOkFlow.value
                            } while (!agreementOkFlow.compareAndSet(
                                    value,
                                    !value
                                )
                            )
                        }
                    }
                )

                // 协议文本
                addView(
                    TextView(context).apply {

                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        setTextColorRes(AppColors.textSecondary)
                            .setTextSizeRes(DimenRes.textSizeSmall)

                        // 使 ClickableSpan 可点击，并去掉点击时的高亮
                        movementMethod = LinkMovementMethod.getInstance()
                        highlightColor = 0

                        // Only the terms and privacy segments carry spans;
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps a span from spreading onto text appended
                        // right after it, such as the conjunction.
                        text = SpannableStringBuilder().apply {
                            append(AppResources.agreementPrefix.getAppString())
                            append(AppResources.termsOfService.getAppString(), LinkTarget.TERMS.createLinkSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            append(AppResources.agreementConjunction.getAppString())
                            append(AppResources.privacyPolicy.getAppString(), LinkTarget.POLICY.createLinkSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }.let {
                            // Copied into an immutable SpannedString before it is shown.
                            SpannedString(it)
                        }
                    }
                )
            }
        )


        // Zero size with weight 1 takes all leftover height, which places the button at the
        // bottom.
        addView(Space(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, 0).apply {
                weight = 1f
            }
        })

        addView(TextView(context).also { view ->
            view.layoutParams = LinearLayout.LayoutParams(dpToPx(310), dpToPx(48))
            view.styleAsButton()
            viewModel.phone.collectWithLifecycle(viewLifecycleOwner) {
                // Needs at least 11 characters, all digits: "13800138000" passes, while
                // "1380013800" (10 long) fails. An empty string passes isDigitsOnly but fails the
                // length test.
                val isValid = it.length >= 11 && TextUtils.isDigitsOnly(it)
                view.setToggleStyle(!isValid)
            }
            view.setText(AppResources.sendCodeButton)
            // Listens to keyboard and navigation-bar insets, so the button moves above the
            // keyboard when it opens.
            view.listenInsets(
                false, WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.navigationBars()
            ) {
                view.applyBottomInset(it)
            }
            // 未同意协议时先弹出协议对话框，否则直接发送验证码
            view.setOnClickListener {
                // Agreement is read at click time; the dialog is shown in the parent fragment
                // manager with an empty tag.
                if (!agreementOkFlow.value) {
                    AgreementDialog()
                        .show(this@PhoneLoginFragment.parentFragmentManager, "")
                } else {
                    setReadyFlag()
                }
            }
        })

        // dismissEvents is reached through the class rather than a dialog instance; while this
        // view is alive, each emission sets agreement to true and sends the code once.
        AgreementDialog.dismissEvents
            .collectWithLifecycle(viewLifecycleOwner) {
                // 对话框中确认后，标记已同意并发送验证码
                agreementOkFlow.value = true
                setReadyFlag()
            }
    }

    /**
     * The only place this screen asks for the code. It is reached from the button once agreement
     * is set, and from dismissEvents.
     */
    private fun setReadyFlag() {
        viewModel.sendCode(true)
    }

    private fun TextView.applyBottomInset(insets: Insets) {
        // The cast holds because the parent LinearLayout's LayoutParams extend MarginLayoutParams.
        val lp = this.layoutParams as ViewGroup.MarginLayoutParams
        // The margin is the inset height, but at least 24 dp. At 3x density (24 dp = 72 px), a 300
        // px keyboard inset gives 300, and a 0 inset gives 72.
        lp.bottomMargin = insets.bottom.coerceAtLeast(dpToPx(24))
        // Reassigning layoutParams triggers a new layout pass, so the changed margin takes effect.
        this.layoutParams = lp
    }
}
