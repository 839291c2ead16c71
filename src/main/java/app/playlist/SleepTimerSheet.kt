/*
 * Builds the sheet's view in code: a vertical LinearLayout with a centred bold title, then one
 * tappable row per entry of MINUTES, with spacers above and below. The sheet's only output is the
 * callback in onMinuteSelected. When that is still null, a tap just closes the sheet.
 */
package app.playlist

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppResources
import app.res.DimenRes
import com.github.dravedor.utils.ui.BaseBottomSheetDialog

/** Sleep timer choice (定时关闭): one row per duration; a tap hands the minutes to [onMinuteSelected] and closes. */
class SleepTimerSheet : BaseBottomSheetDialog() {
    /**
     * This is a plain field and is not saved with the fragment, so a sheet the system re-creates
     * has it null until the caller sets it again.
     */
    var onMinuteSelected: ((Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, state: Bundle?): View {
        val root = LinearLayout(requireContext())
        root.orientation = LinearLayout.VERTICAL
        root.addSpace(20)
        val title = TextView(root.context)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the title spans the sheet and is as tall
        // as its text.
        title.layoutParams = LinearLayout.LayoutParams(-1, -2)
        title.setText(AppResources.sleepTimer)
        title.setTextSizeRes(DimenRes.textSizeLarge).setBold()
        title.gravity = Gravity.CENTER
        root.addView(title)
        root.addSpace(8)
        for (minute in MINUTES) {
            val row = TextView(root.context)
            // Every row is a fixed 52dp high, converted to pixels for the device density.
            row.layoutParams = LinearLayout.LayoutParams(-1, dpToPx(52))
            row.text = "${minute}分钟"
            row.setTextSizeRes(DimenRes.textSizeNormal)
            row.gravity = Gravity.CENTER
            row.setOnClickListener {
                // The callback runs before dismiss. For example, tapping the third row passes 45.
                onMinuteSelected?.invoke(minute)
                dismiss()
            }
            root.addView(row)
        }
        root.addSpace(20)
        return root
    }

    private companion object {
        /**
         * The list order is the top-to-bottom order of the rows.
         */
        val MINUTES = listOf(15, 30, 45, 60, 90)
    }
}
