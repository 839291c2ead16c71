/*
 * A welcome page built in code on a vertical LinearLayout: a header image with a close icon, a
 * title, a body text, a flexible gap and a bottom start button. At build time the texts and header
 * image are empty. They are filled from pageMetaData in the activity-scoped
 * CreateProgramViewModel, which is collected on the view lifecycle with Lifecycle.State.STARTED.
 * The close icon pops this page, and the start button replaces the host activity's container
 * content with CustomHostFrag.
 */
package app.host

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextLineHeight
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes
import app.ui.UiFactory.loadImage
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.replaceFragment

/**
 * 欢迎页
 */
class WelcomeFragment : LinearLayoutFragment() {

    /**
     * This is activity-scoped, so this page reads the same instance that other fragments of the
     * host activity obtain the same way.
     */
    private val viewModel: CreateProgramViewModel by activityViewModels()

    override fun LinearLayout.setupLayout() {
        val layout = this
        // Declared outside the header block so the collector below can reach the image. It is
        // assigned while the header is built, before collection starts.
        lateinit var iv: ImageView

        // 背景ImageView (FrameLayout居上)
        val header = FrameLayout(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            val backgroundImageView = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(-1, -2)
                setImageResource(AppDrawables.welcomeBg)
                // With full width and wrap height, adjustViewBounds lets the image height follow
                // the image's aspect ratio.
                adjustViewBounds = true
            }
            addView(backgroundImageView)
            iv = backgroundImageView
            // 右上角按钮，点击关闭页面
            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = dpToPx(16)
                    marginEnd = dpToPx(16)
                }
                setImageDrawable(resolveBackground())
                setOnClickListener {
                    // popPage is called on the fragment, not on the ImageView receiver of the
                    // enclosing apply.
                    this@WelcomeFragment.popPage()
                }
            })
        }
        layout.addView(header)

        // 标题TextView
        val titleTextView = TextView(layout.context).apply {
            val padding = dpToPx(24)
            setPadding(padding, padding, padding, padding)
            setTextSizeSp(36).setBold()
            setTextLineHeight(54)
        }
        layout.addView(titleTextView)

        // 内容TextView
        val contentTextView = TextView(layout.context).apply {
            setPaddingDp(24, 0)
            setTextSizeSp(16)
            setTextLineHeight(24)
        }
        layout.addView(contentTextView)

        // This takes the leftover height, which pushes the start button to the bottom of the page.
        layout.addWeightedSpace()

        // 开始按钮TextView
        val startButton = TextView(layout.context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(310), dpToPx(48)).apply {
                centerLayoutParamsHorizontal()
                bottomMargin = dpToPx(16)
            }
            // 圆角背景，复用已有的GradientDrawable
            val color = context.resolveColor(AppColors.buttonBg)
            val drawable = background as? GradientDrawable ?: GradientDrawable()
            drawable.mutate()
            drawable.setColor(color)
            drawable.setCornerRadius(dpToPx(32).asFloat())
            background = drawable

            centerTextGravity()

            setTextSizeRes(DimenRes.textSizeNormal).setTextColorRes(AppColors.buttonText)
            text = "开始创作"

            // The host activity must be a CustomHostAct, or the cast throws. The new fragment goes
            // into that activity's containerId, replacing this page.
            setOnClickListener {
                (activity as CustomHostAct).run { supportFragmentManager
                    .replaceFragment(CustomHostFrag(), containerId) }
            }
        }
        layout.addView(startButton)

        val pageMetaData = viewModel.pageMetaData
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            // Each emission overwrites the image and both texts. The body is the subtitle, a
            // newline, then the content items joined by newlines. Subtitle "A" with content
            // ["x","y"] gives "A\nx\ny", and empty content gives "A\n".
            pageMetaData.collect {
                // 赋值给ImageView
                iv.loadImage(it.bgUrl)
                // 赋值给 标题TextView
                titleTextView.text = it.title
                // 赋值给 内容TextView
                contentTextView.text = it.content.joinToString(
                    "\n",
                    "${it.subtitle}\n"
                )
            }
        }
    }
}
