/*
 * Builds a feedback screen with a scrolling page, a rounded card holding a multi-line text box
 * capped at 2000 characters, and a full-width send button below it. After each edit, the text
 * watcher calls refreshSendState, which sets the button's toggle style from whether the box is
 * blank. A tap on the button goes through onSendClick to submitFeedback. That method trims the
 * text and shows a toast when it is blank; otherwise it reports the text with profile fields
 * through ClickReporter, confirms with a toast, and clears the box. contentEt and sendBtn are set
 * only in addInputArea, so updateSendEnabled and submitFeedback need it to have run first.
 */
package app.settings

import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.lifecycle.fragment.centerTextHorizontal
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setPageBackground
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes
import app.ui.TitleToolbarView
import app.ui.UiFactory.errorToast
import app.ui.UiFactory.normalToast
import app.ui.UiFactory.setToggleStyle
import app.ui.UiFactory.styleAsButton
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage

class FeedbackPage : LinearLayoutFragment() {

    /**
     * Built on the first read of binding; buildItem calls requireContext, so this must not be read
     * before the fragment has a context.
     */
    val itemLazy = lazy { buildItem() }

    override val binding: ToolbarPage get() = itemLazy.value

    // 输入框引用，用于获取内容
    lateinit var contentEt: EditText
    // 发送按钮引用，用于切换按钮状态
    lateinit var sendBtn: TextView

    override fun LinearLayout.setupLayout() {
        setPageBackground(AppColors.pageBackground)

        // 创建可滚动内容区域
        val scrollView = ScrollView(this.context).apply {
            // The ScrollView fills the page, while the inner column wraps its content, so the page
            // scrolls only when the content is taller than the screen.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // 创建内容容器
        val contentLayout = LinearLayout(scrollView.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(16.dpToPx(), 16.dpToPx(), 16.dpToPx(), 24.dpToPx())
        }
        // 添加输入区域
        addInputArea(contentLayout)
        scrollView.addView(contentLayout)
        this.addView(scrollView)
    }

    /**
     * 构建意见反馈输入区域
     * 包含多行输入框和发送按钮
     */
    fun addInputArea(layout: LinearLayout) {
        // 输入容器，圆角背景卡片
        val inputLayout = LinearLayout(layout.context).apply {
            // The card has a fixed 180dp height, and the text box matches it, so typing area is
            // 180 minus 24dp of padding, or 156dp, before the box scrolls internally.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                180.dpToPx()
            ).apply {
                bottomMargin = 20.dpToPx()
            }
            orientation = LinearLayout.VERTICAL
            val bg = context.resolveColor(AppColors.cardBackground)
            // Reuses any existing GradientDrawable, otherwise creates one; mutate keeps the colour
            // and radius changes from reaching drawables that share its state.
            background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                mutate()
                setColor(bg)
                cornerRadius = 16.dpToPx().asFloat()
            }
            setPadding(12.dpToPx(), 12.dpToPx(), 12.dpToPx(), 12.dpToPx())
        }
        contentEt = EditText(inputLayout.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setPadding(0, 0, 0, 0)
            // Clearing the default edit-text background lets the card colour show through with no
            // underline.
            setBackgroundResource(0)
            // Top-start gravity starts the text in the top-left corner instead of centred
            // vertically in the tall box.
            gravity = Gravity.TOP or Gravity.START
            setTextSizeRes(DimenRes.inputTextSize).setTextColorRes(AppColors.inputText)
            setHintTextColor(AppColors.hintText.getColorRes())
            hint = getString(AppResources.feedbackHint)
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // Replaces the default filters; typed or pasted text beyond 2000 characters is cut
            // off.
            filters = arrayOf(InputFilter.LengthFilter(2000))
        }
        inputLayout.addView(contentEt)
        layout.addView(inputLayout)
        // 发送按钮
        sendBtn = TextView(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                48.dpToPx()
            )
            centerTextHorizontal()
            setText(AppResources.sendText)
            styleAsButton()
            // Starts in the same style updateSendEnabled gives an empty box, which is passed true.
            setToggleStyle(true)
            setOnClickListener { onSendClick(it) }
        }
        layout.addView(sendBtn)
        // 监听输入框内容变化，动态更新发送按钮状态
        contentEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Also fires when submitFeedback clears the box with setText(""), so the button
            // returns to its blank style there too.
            override fun afterTextChanged(s: Editable?) {
                refreshSendState()
            }
        })
        // 按当前内容初始化发送按钮状态
        updateSendEnabled()
    }

    /**
     * 刷新发送按钮状态
     */
    private fun refreshSendState() {
        updateSendEnabled()
    }

    /**
     * 发送按钮点击处理
     * 提交反馈内容
     */
    private fun onSendClick(v: View) {
        submitFeedback()
    }

    /**
     * 根据输入框内容是否为空更新发送按钮状态样式
     */
    fun updateSendEnabled() {
        // Whitespace-only text counts as blank; for example "   " gives true. This only changes
        // the style: the click listener stays attached, so submitFeedback checks again.
        val blank = contentEt.text.isNullOrBlank()
        sendBtn.setToggleStyle(blank)
    }

    /**
     * 提交反馈
     * 输入为空时显示提示，否则通过 ClickReporter 上报反馈内容
     */
    fun submitFeedback() {
        // Surrounding whitespace is dropped before sending, so "  hi  " is reported as "hi".
        val text = contentEt.text?.toString()?.trim() ?: ""

        if (text.isBlank()) {
            normalToast(AppResources.emptyContentToast).show(this)
            return
        }
        // 获取当前用户信息
        val profile = (UserProfile.userState.value as UserProfile.User).info
        // The message holds the trimmed text, followed by the nickname, phone and userId fields of
        // the current profile.
        ClickReporter.grayErrorLog(
            "[用户反馈] $text | nick=${profile.nickname} phone=${profile.phone} userId=${profile.userId}"
        )

        normalToast(AppResources.feedbackSentToast).show(this)

        contentEt.setText("")

        // The watcher fired by the setText("") call above has already set this style; this call
        // sets it again directly.
        sendBtn.setToggleStyle(true)
    }

    private fun buildItem(): TitleToolbarView {
        return TitleToolbarView(requireContext(), AppResources.feedbackTitle, 44)
    }
}
