/*
 * Builds a debug screen, entirely in code, for trying the album page's rolling play and subscribe
 * counters with chosen before and after values. Four numeric fields feed CountInputParser. Its
 * results drive two things: a hint text, built from CountFormatHelper's animate decision and
 * recommended duration, and two RollingTextView previews. One button follows the helper's
 * decision, either rolling or setting the text directly; the other always rolls both counters.
 * Parse error messages collected from the fields are appended to the hint.
 */
package com.cynolin.laifufm.ui.album

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.album.CountFormatHelper
import app.album.CountInputParser
import app.album.RollingTextView
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes
import viewext.addSpace
import viewext.dpToPx
import viewext.getAttrColor
import viewext.setBackgroundAttr
import viewext.setBold
import viewext.setPaddingDp
import viewext.setTextColorAttr
import viewext.setTextLineHeight
import viewext.setTextSizeRes
import viewext.setTextSizeSp
import viewext.toFloatPx

/**
 * The activity holds no fields; all views and state live as locals inside onCreate.
 */
class AlbumStatsDebugAct : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are declared lateinit before the layout is built so the nested updateHint function
        // and the click lambdas can capture them. Each is assigned before those run; reading one
        // earlier would throw UninitializedPropertyAccessException.
        lateinit var playView: RollingTextView
        lateinit var subView: RollingTextView
        lateinit var hint: TextView
        lateinit var lastPlayEt: EditText
        lateinit var currPlayEt: EditText
        lateinit var lastSubEt: EditText
        lateinit var currSubEt: EditText
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        root.setBackgroundAttr(AppColors.pageBackground)

        // Header (返回 + 标题)
        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        // The bar has a fixed 52dp height; the 48dp back icon with 12dp padding on every side
        // leaves a 24dp image, centered vertically.
        header.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 52.dpToPx())
        header.gravity = Gravity.CENTER_VERTICAL
        header.setPadding(4.dpToPx(), 0, 16.dpToPx(), 0)
        val back = ImageView(header.context)
        back.layoutParams = LinearLayout.LayoutParams(48.dpToPx(), 48.dpToPx())
        back.setImageResource(AppDrawables.back)
        back.setPadding(12.dpToPx(), 12.dpToPx(), 12.dpToPx(), 12.dpToPx())
        back.contentDescription = "返回"
        back.setOnClickListener { finish() }
        header.addView(back)
        val title = TextView(header.context)
        val titleLp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        titleLp.gravity = Gravity.CENTER_VERTICAL
        title.layoutParams = titleLp
        title.setTextSizeSp(18).setBold()
        title.setTextLineHeight(28)
        title.text = "专辑数字滚动（Debug）"
        header.addView(title)
        root.addView(header)

        // 内容区
        val scroll = ScrollView(this)
        // Zero height with weight 1 makes the scroll view take all vertical space left under the
        // header, and isFillViewport stretches the content to at least that height.
        scroll.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)
        scroll.isFillViewport = true
        scroll.setBackgroundAttr(AppColors.pageBackground)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        content.setPadding(16.dpToPx(), 8.dpToPx(), 16.dpToPx(), 32.dpToPx())
        scroll.addView(content)
        root.addView(scroll)
        // The content view is set before the preview and inputs are added; they still appear
        // because they go into the same attached content layout.
        setContentView(root)

        // 预览行
        val previewLabel = TextView(this)
        previewLabel.setTextSizeRes(DimenRes.h12)
        previewLabel.setTextColorAttr(AppColors.secondaryText)
        previewLabel.text = "预览（与专辑页同一组件）"
        content.addView(previewLabel)
        content.addSpace(8)
        val previewRow = LinearLayout(this)
        previewRow.orientation = LinearLayout.HORIZONTAL
        previewRow.gravity = Gravity.CENTER_HORIZONTAL
        previewRow.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Both previews show "0" until a button is pressed, even though the inputs start at 100
        // and 50; the 40dp end margin on the play view separates the two counters.
        playView = RollingTextView(previewRow.context)
        playView.setTextSizeSp(20).setBold()
        playView.setTextLineHeight(30)
        playView.text = "0"
        val playLp = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        playLp.marginEnd = 40.dpToPx()
        previewRow.addView(playView, playLp)
        subView = RollingTextView(previewRow.context)
        subView.setTextSizeSp(20).setBold()
        subView.setTextLineHeight(30)
        subView.text = "0"
        previewRow.addView(subView, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        content.addView(previewRow)
        content.addSpace(20)

        // 输入
        fun createInputRow(label: String, value: String): EditText {
            val labelView = TextView(this)
            labelView.setTextSizeRes(DimenRes.h12)
            labelView.text = label
            content.addView(labelView)
            content.addSpace(4)
            val et = EditText(this)
            et.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            et.setTextSizeRes(DimenRes.h13)
            et.setPaddingDp(12, 10)
            val etColor = et.context.getAttrColor(AppColors.fieldBackground)
            // The existing background is reused only if it is already a GradientDrawable,
            // otherwise a new one replaces it; mutate keeps the color and corner changes from
            // reaching other views that share the same drawable state.
            val etDrawable = et.background as? GradientDrawable ?: GradientDrawable()
            etDrawable.mutate()
            etDrawable.setColor(etColor)
            etDrawable.setCornerRadius(12.dpToPx().toFloatPx())
            et.background = etDrawable
            // Requests a numeric keyboard without sign or decimal flags; the click handlers read
            // the field as a plain string and leave validation to CountInputParser.
            et.inputType = android.text.InputType.TYPE_CLASS_NUMBER
            et.setText(value)
            content.addView(et)
            return et
        }

        // The starting values 100, 105, 50 and 80 are repeated as the second parseCount argument
        // in both click handlers and in the initial updateHint call, so changing one means
        // changing all three places.
        lastPlayEt = createInputRow("上次播放 lastPlayCount", "100")
        currPlayEt = createInputRow("当前播放 playCount", "105")
        content.addSpace(8)
        lastSubEt = createInputRow("上次订阅 lastSubscribeCount", "50")
        currSubEt = createInputRow("当前订阅 subscribeCount", "80")

        content.addSpace(12)
        hint = TextView(content.context)
        hint.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        hint.setTextSizeRes(DimenRes.h11)
        hint.setTextColorAttr(AppColors.secondaryText)
        content.addView(hint)
        content.addSpace(16)

        // Recomputes the animate decision and the duration itself rather than receiving them, so
        // the hint always reports what the helper says. After the force button, it can therefore
        // say no roll while both views roll anyway. Blank entries in extra are dropped; every
        // other entry becomes one "输入" line.
        fun updateHint(lastPlay: Int, currPlay: Int, lastSub: Int, currSub: Int, extra: List<String> = emptyList()) {
            val playAnimate = CountFormatHelper.shouldAnimate(lastPlay, currPlay)
            val subAnimate = CountFormatHelper.shouldAnimate(lastSub, currSub)
            val playDuration = CountFormatHelper.recommendedDuration(currPlay)
            val subDuration = CountFormatHelper.recommendedDuration(currSub)
            hint.text = buildString {
                appendLine("策略：仅 current > last 时滚动；减少/相等则直接显示。")
                appendLine("播放：滚动=${if (playAnimate) "是" else "否"}，建议时长=${playDuration}ms（end=$currPlay）")
                appendLine("订阅：滚动=${if (subAnimate) "是" else "否"}，建议时长=${subDuration}ms（end=$currSub）")
                // These figures are fixed text, not read from CountFormatHelper, so they do not
                // follow changes to the helper's constants.
                appendLine("常量：min=520ms，max=3000ms，fast量级≈80000")
                appendLine("与线上一致：播放量/订阅量均为 Int（最大 2147483647）；超大数请用科学测试或钳位，勿用 toInt 默认值。")
                extra.filter { it.isNotBlank() }.forEach { appendLine("输入：$it") }
            }
        }

        // 自动测试按钮（原页面策略）
        val runButton = TextView(this)
        runButton.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 44.dpToPx())
        runButton.gravity = Gravity.CENTER
        val runColor = runButton.context.getAttrColor(AppColors.accent)
        val runDrawable = runButton.background as? GradientDrawable ?: GradientDrawable()
        runDrawable.mutate()
        runDrawable.setColor(runColor)
        runDrawable.setCornerRadius(22.dpToPx().toFloatPx())
        runButton.background = runDrawable
        runButton.setTextSizeRes(DimenRes.h13)
        runButton.setTextColorAttr(AppColors.onAccent)
        runButton.text = "按原页面策略跑一遍"
        // Parses the four fields in a fixed order, so error lines appear in the hint as last play,
        // current play, last subscribe, current subscribe. Each parse yields a count and a
        // nullable error message.
        runButton.setOnClickListener {
            val extra = mutableListOf<String>()
            val (lastPlay, lastPlayError) = CountInputParser.parseCount(lastPlayEt.text.toString(), 100, "上次播放")
            if (lastPlayError != null) extra.add(lastPlayError)
            val (currPlay, currPlayError) = CountInputParser.parseCount(currPlayEt.text.toString(), 105, "当前播放")
            if (currPlayError != null) extra.add(currPlayError)
            val (lastSub, lastSubError) = CountInputParser.parseCount(lastSubEt.text.toString(), 50, "上次订阅")
            if (lastSubError != null) extra.add(lastSubError)
            val (currSub, currSubError) = CountInputParser.parseCount(currSubEt.text.toString(), 80, "当前订阅")
            if (currSubError != null) extra.add(currSubError)

            updateHint(lastPlay, currPlay, lastSub, currSub, extra)
            val playAnimate = CountFormatHelper.shouldAnimate(lastPlay, currPlay)
            val subAnimate = CountFormatHelper.shouldAnimate(lastSub, currSub)
            // With the starting values, play goes from 100 to 105 and subscribe from 50 to 80;
            // both rise, so under the policy the hint states both would roll. When the helper says
            // no, resetAnimation is called before the text is assigned, and the view shows the
            // current value directly.
            if (playAnimate) {
                playView.animateNumber(lastPlay, currPlay, CountFormatHelper.recommendedDuration(currPlay))
            } else {
                playView.resetAnimation()
                playView.text = currPlay.toString()
            }
            if (subAnimate) {
                subView.animateNumber(lastSub, currSub, CountFormatHelper.recommendedDuration(currSub))
            } else {
                subView.resetAnimation()
                subView.text = currSub.toString()
            }
        }
        content.addView(runButton)

        content.addSpace(8)
        // Uses the same parsing and hint as the run button but never consults shouldAnimate, so
        // animateNumber runs even when the current value is equal or smaller, for example 105 back
        // to 100.
        val forceButton = TextView(this)
        forceButton.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 44.dpToPx())
        forceButton.gravity = Gravity.CENTER
        val forceColor = forceButton.context.getAttrColor(AppColors.fieldBackground)
        val forceDrawable = forceButton.background as? GradientDrawable ?: GradientDrawable()
        forceDrawable.mutate()
        forceDrawable.setColor(forceColor)
        forceDrawable.setCornerRadius(22.dpToPx().toFloatPx())
        forceButton.background = forceDrawable
        forceButton.setTextSizeRes(DimenRes.h13)
        forceButton.text = "强制两项都滚动（忽略减少）"
        forceButton.setOnClickListener {
            val extra = mutableListOf<String>()
            val (lastPlay, lastPlayError) = CountInputParser.parseCount(lastPlayEt.text.toString(), 100, "上次播放")
            if (lastPlayError != null) extra.add(lastPlayError)
            val (currPlay, currPlayError) = CountInputParser.parseCount(currPlayEt.text.toString(), 105, "当前播放")
            if (currPlayError != null) extra.add(currPlayError)
            val (lastSub, lastSubError) = CountInputParser.parseCount(lastSubEt.text.toString(), 50, "上次订阅")
            if (lastSubError != null) extra.add(lastSubError)
            val (currSub, currSubError) = CountInputParser.parseCount(currSubEt.text.toString(), 80, "当前订阅")
            if (currSubError != null) extra.add(currSubError)
            updateHint(lastPlay, currPlay, lastSub, currSub, extra)
            playView.animateNumber(lastPlay, currPlay, CountFormatHelper.recommendedDuration(currPlay))
            subView.animateNumber(lastSub, currSub, CountFormatHelper.recommendedDuration(currSub))
        }
        content.addView(forceButton)
        // Fills the hint once at startup with the starting values and no input lines, before any
        // button is pressed.
        updateHint(100, 105, 50, 80)
    }
}
