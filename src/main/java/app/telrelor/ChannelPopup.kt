/*
 * Shows a dropdown list of channels under a TextView and passes the tapped row's index and item to
 * a callback. togglePopup either closes an open popup or builds a new one. showPopup stacks one
 * row per channel, with dividers between them, inside a rounded scroll view, then opens it 8dp
 * below the anchor. After layout it scrolls the marked row toward the middle. popupWindow holds
 * the open window and is cleared on every dismiss, so the next toggle opens a fresh one.
 */
package app.telrelor

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import com.cynolin.laifufm.util.ChannelItem
import app.res.AppColors
import app.res.AppDrawables
import app.res.DimenRes

class ChannelPopup(private val anchorView: TextView, private val onChannelSelected: (Int, ChannelItem) -> Unit) {

    private var popupWindow: PopupWindow? = null

    /**
     * currentChannelId is used as a list index and clamped into 0..lastIndex: -1 marks the first
     * row and a value that is too large marks the last. An empty list returns before anything is
     * shown.
     */
    fun togglePopup(channelList: List<ChannelItem>, currentChannelId: Int) {
        if (channelList.isEmpty()) return
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
            return
        }
        showPopup(channelList, currentChannelId.coerceIn(0, channelList.lastIndex))
    }

    fun showChannel(channel: ChannelItem) {
        anchorView.text = channel.channelName
    }

    private fun showPopup(channelList: List<ChannelItem>, currentChannelId: Int) {
        val container = LinearLayout(anchorView.context).apply { orientation = LinearLayout.VERTICAL }
        var currentView: View? = null
        // Only the row whose index equals the clamped value gets the check icon, and it is kept
        // for the later scroll.
        channelList.forEachIndexed { index, item ->
            val row = createChannelRow(item, index == currentChannelId) { selectChannel(index, item) }
            if (index == currentChannelId) currentView = row
            container.addView(row)
            // Dividers go only between rows, so n channels give n-1 lines, each 1dp high.
            if (index != channelList.lastIndex) {
                container.addView(View(anchorView.context).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, dpToPx(1))
                    setBackgroundResource(AppColors.divider)
                })
            }
        }
        val shapeDrawable = ScrollView(anchorView.context).apply {
            isFillViewport = true; isVerticalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER
            val border = resolveColor(context, AppColors.popupBackground)
            // mutate() stops the color and radius change from reaching other users of the same
            // drawable state. If the background is not a GradientDrawable, a new one is made.
            background = ((background as? GradientDrawable) ?: GradientDrawable()).apply { mutate(); setColor(border); cornerRadius = asFloat(dpToPx(16)) }
            clipToOutline = true
            addView(container, ViewGroup.LayoutParams(-1, -1))
        }
        // The window is fixed at 160×256dp and is focusable; with isOutsideTouchable set, a tap
        // outside or the back key closes it.
        PopupWindow(shapeDrawable, dpToPx(160), dpToPx(256), true).apply {

            isOutsideTouchable = true
            elevation = dpToPx(6).toFloat()
            // Clearing the field here covers every kind of dismissal, not only calls to
            // dismissPopup.
            setOnDismissListener { popupWindow = null }
            popupWindow = this
            showAsDropDown(anchorView, 0, dpToPx(8))
            // Posted so that it runs after the first layout, when the heights of the container and
            // the scroll view are known.
            shapeDrawable.post { scrollToSelected(currentView, container, shapeDrawable) }
        }
    }

    private fun createChannelRow(item: ChannelItem, selected: Boolean, onClick: () -> Unit): View {
        return LinearLayout(anchorView.context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, dpToPx(40))

            gravity = Gravity.CENTER_VERTICAL
            setPadding(dpToPx(12), 0, dpToPx(12), 0)
            this.setOnClickListener { onClick() }
            addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)).apply { marginEnd = dpToPx(8) }
                imageTintList = ColorStateList.valueOf(getColorRes(AppColors.accent))
                if (selected) setImageResource(AppDrawables.check)
            })
            addView(TextView(context).apply {
                text = item.channelName
                setTextColorRes(AppColors.textPrimary)
                setTextSizeRes(DimenRes.textSize)
            })
        }
    }

    /**
     * The popup is closed before the owner is told which index and item were picked.
     */
    private fun selectChannel(index: Int, item: ChannelItem) {
        dismissPopup()
        onChannelSelected(index, item)
    }

    fun dismissPopup() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    /**
     * Tries to centre the target row in the viewport. For example, 40dp rows with 1dp dividers put
     * row 5 at top 205; with a 256dp viewport, desired = 205 - (256-40)/2 = 97.
     */
    private fun scrollToSelected(selectedView: View?, container: LinearLayout, scrollView: ScrollView) {
        val target = selectedView ?: return
        // For ten channels the container is 409 high, so maxScroll is 153. A list shorter than the
        // viewport gives 0, which pins the scroll at the top.
        val maxScroll = (container.height - scrollView.height).coerceAtLeast(0)
        val desired = target.top - (scrollView.height - target.height) / 2
        scrollView.scrollTo(0, desired.coerceIn(0, maxScroll))
    }
}
