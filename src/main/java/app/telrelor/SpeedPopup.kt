/*
 * Builds the overflow menu for a home recommendation item and the two views it can open.
 * showRecommendMenu adds an optional visibility entry, the TalviNix option, a dislike entry, a
 * speed entry whose icon follows the player's current speed, and a sleep timer entry. The speed
 * entry opens showSpeedPopup on the same anchor, which lists six fixed speeds and puts a check on
 * the one nearest the current speed. The timer entry opens a SleepTimerSheet, and the minutes
 * picked there go to the fragment's view model.
 */
package app.telrelor

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.home2.bindVisibilityAction
import app.talvinix.addTalviNixOption
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.setDrawables
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.tintWithAttr
import app.playlist.SleepTimerSheet
import app.ui.bubble.showPopup
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.home.HomeFragment
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import kotlin.math.abs

fun HomeFragment.showRecommendMenu(item: HomeRecommend, anchor: View, clickDislike: () -> Unit) {
    anchor.showPopup {
        offsetY = -10
        // isVisibilityConfigurable is nullable, and only an explicit true adds the entry.
        if (item.isVisibilityConfigurable == true) {
            bindVisibilityAction(item)
        }
        addTalviNixOption(item)
        addItem(AppResources.dislike, AppDrawables.dislike) { clickDislike(); dismiss() }
        val current = LfExoPlayerManager.getOrCreate().playbackSpeed
        // Each threshold sits halfway between two listed speeds, so the icon shows the nearest
        // one. For example, 1.3 is at least 1.125 but below 1.375, which gives speed125; anything
        // below 0.875 gives speed075.
        val speedDrawable = when {
            current >= 1.875f -> AppDrawables.speed200
            current >= 1.625f -> AppDrawables.speed175
            current >= 1.375f -> AppDrawables.speed150
            current >= 1.125f -> AppDrawables.speed125
            current >= 0.875f -> AppDrawables.speed100
            else -> AppDrawables.speed075
        }
        addItem(AppResources.playbackSpeed, speedDrawable) { showSpeedPopup(item, anchor); dismiss() }
        // Opens the timer sheet, sends a click report and then closes the menu, in that order.
        addItem(AppResources.sleepTimer, AppDrawables.timer) { showTimerDialog(); ClickReporter.instance.reportPlayerShow(); dismiss() }
    }
}

private fun showSpeedPopup(recommend: HomeRecommend, anchor: View) {
    val player = LfExoPlayerManager.getOrCreate()
    // The current speed is read once, so the check mark does not follow speed changes made while
    // the popup is open.
    val current = player.playbackSpeed
    val speeds = arrayOf(
        2.0f to "最快", 1.75f to "很快",
        1.5f to "较快", 1.25f to "稍快",
        1.0f to "正常", 0.75f to "稍慢")
    // index of the speed closest to the current one
    val defaultIndex = speeds.indices.minByOrNull { abs(speeds[it].first - current) } ?: 0
    anchor.showPopup {
        offsetY = -10
        speeds.forEachIndexed { index, speed ->
            val row = LinearLayout(container.context).apply {
                layoutParams = LinearLayout.LayoutParams(itemWidth, itemHeight)
                orientation = LinearLayout.HORIZONTAL
                setHorizontalPaddingDp(12)
                centerLayoutVertical()
                // Applies the chosen speed, then closes the popup through the showPopup receiver.
                setOnClickListener { player.changeSpeed(speed.first); this@showPopup.dismiss() }
                addView(TextView(context).apply {
                    // Weight 1 takes all leftover width, which pushes the descriptive label to the
                    // right end of the row.
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1.0f)
                    // A Float prints through toString, so 2.0f shows as "2.0x" and 1.75f shows as
                    // "1.75x".
                    text = "${speed.first}x"
                    setTextSizeRes(DimenRes.textSize)
                    compoundDrawablePadding = dpToPx(4)
                    // defaultIndex is the nearest speed, and the first one wins on a tie: at 1.125
                    // both 1.25 and 1.0 are 0.125 away, so 1.25 is checked.
                    if (index == defaultIndex) {
                        setDrawables(left = getDrawableFrom(AppDrawables.check)?.tintWithAttr(AppColors.accent))
                    } else {
                        // Unchecked rows get 28dp of left padding in place of the check icon and
                        // its 4dp gap.
                        setPadding(dpToPx(28), 0, 0, 0)
                    }
                })
                addView(TextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(-2, -2)
                    text = speed.second
                    setTextSizeRes(DimenRes.textSize)
                })
            }
            container.addView(row)
        }
    }
}

private fun HomeFragment.showTimerDialog() {
    // The callback is set before show(), and the chosen minutes start the view model's sleep
    // timer. The sheet is added to the child fragment manager under the tag "timer".
    ActivityUtils.createFragment(::SleepTimerSheet).apply {
        onMinuteSelected = { minute -> this@showTimerDialog.vm.startSleepTimer(minute) }
    }.show(childFragmentManager, "timer")
}
