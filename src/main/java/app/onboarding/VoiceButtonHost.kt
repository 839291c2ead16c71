/*
 * Supplies default builders for the large round action buttons and the hold-to-speak button used
 * on voice screens. Implementers provide the fragment, a permission requester and doOnSpeak.
 * addSpeakBtn ties doOnSpeak to VoiceRecordOverlay.speakingFlow for as long as the fragment's view
 * lifecycle lasts. Both builders append a vertical icon-and-label column to the receiving layout
 * and return it.
 */
package app.onboarding

import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.host.CreateProgramViewModel
import app.lifecycle.fragment.centerLayoutHorizontal
import app.lifecycle.fragment.centerLayoutParamsHorizontal
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getAppString
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import app.util.PermissionRequester
import com.cynolin.laifufm.ui.home.HomeKeyboardBottomLp
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.cynolin.laifufm.ui.voice.VoiceScene

interface VoiceButtonHost {

    /**
     * Called with each value collected from VoiceRecordOverlay.speakingFlow after addSpeakBtn
     * runs.
     */
    fun doOnSpeak(speaking: Boolean)

    val permissionRequester: PermissionRequester

    val fragment: Fragment

    /**
     * The column holds a circular icon of dp size above a label, and offline makes the label bold.
     * The click listener is attached only when onBigBtnClick is given. It then shows the first
     * element through the second element's fragment manager.
     */
    fun LinearLayout.addBigBtn(
        dp: Int,
        iconRes: Int,
        textRes: Int,
        onBigBtnClick: Pair<HomeKeyboardBottomLp, FragmentManager>? = null,
        offline: Boolean = true
    ): LinearLayout {
        val item1 = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            centerLayoutHorizontal()
        }
        item1.addView(ImageView(item1.context).apply {
            val size = dpToPx(dp)
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                bottomMargin = dpToPx(8)
            }

            val color = context.resolveColor(AppColors.bigBtnBackground)
            val gradientDrawable = (background as? GradientDrawable ?: GradientDrawable()).apply {
                mutate()
                setColor(color)
                // The radius equals the full side length, which is more than half of it. For dp
                // 64, the 64dp square is rounded fully into a circle.
                cornerRadius = asFloat(size)
            }
            background = gradientDrawable

            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(iconRes)
        })
        item1.addView(TextView(item1.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setTextSizeRes(DimenRes.labelTextSize)
            if (offline) setBold()
            setText(textRes)
        })
        if (onBigBtnClick != null) {
            item1.setOnClickListener {
                // 点击被拦截时不弹出
                if (CreateProgramViewModel.validatePending()) return@setOnClickListener
                onBigBtnClick.first.show(onBigBtnClick.second)
            }
        }
        addView(item1)
        return item1
    }

    /**
     * Returns the column and its VoiceRecordOverlay so the caller can keep the overlay. Here
     * offline selects the number passed to the overlay, -1 or 32, while offline12 controls the
     * bold label. Without a scene, the onboarding player scene and log type 2 are used.
     */
    fun LinearLayout.addSpeakBtn(
        offline: Boolean = false,
        btnText: String = getAppString(AppResources.speakBtnText),
        scene: VoiceScene? = null,
        offline12: Boolean = true
    ): Pair<LinearLayout, VoiceRecordOverlay> {
        val item1 = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = centerLayoutParamsHorizontal(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            centerLayoutHorizontal()
        }
        val ivSpeak = ImageView(item1.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(78),
                dpToPx(78)
            ).apply {
                // The negative margin pulls the label 3dp up under the 78dp icon.
                bottomMargin = -dpToPx(3)
            }
            scaleType = ImageView.ScaleType.FIT_XY
            setImageResource(AppDrawables.icSpeak)
        }
        val create = VoiceRecordOverlay(
            scene?.playerScene ?: LfExoPlayerManager.PlayerScene.Onboarding,
            ivSpeak,
            permissionRequester,
            if (offline) -1 else 32,
            scene,
            scene?.log40Type ?: 2
        )
        item1.addView(ivSpeak)

        item1.addView(TextView(item1.context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setTextSizeRes(DimenRes.speakBtnTextSize)
            if (offline12) setBold()
            setText(btnText)
        })

        val speakingFlow = VoiceRecordOverlay.speakingFlow
        // This needs the fragment's view to exist, because viewLifecycleOwner throws otherwise.
        // Collection pauses below STARTED and ends when the view is destroyed. Each call adds
        // another collector, so calling twice makes doOnSpeak run twice per value.
        fragment.viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            speakingFlow.collect { doOnSpeak(it) }
        }
        addView(item1)
        return item1 to create
    }
}
