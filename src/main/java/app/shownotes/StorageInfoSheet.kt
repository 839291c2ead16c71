/*
 * Builds a bottom sheet's content entirely in code rather than from a layout file. It stacks a
 * title, a message, a full-width divider and a 48dp action row in a vertical LinearLayout. The
 * action row holds a dismiss button and a settings button split by a thin separator. Dismiss
 * closes the sheet. Settings opens the system app-details screen for this package and then closes
 * the sheet. A fresh view tree is built on each onCreateView call, and the sheet keeps no fields.
 */
package app.shownotes

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes

class StorageInfoSheet : BaseBottomSheetDialog() {
    /**
     * group and state are not used. Each child is added to root by hand, and the returned root
     * becomes the sheet's content.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, state: Bundle?): View {
        val root = LinearLayout(requireContext())
        root.orientation = LinearLayout.VERTICAL
        // Vertical gaps come from addSpace calls of 20, 12 and 20 placed between the blocks.
        root.addSpace(20)
        val title = TextView(root.context)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The title spans the width minus 24dp
        // margins on both sides, so gravity CENTER centers its lines within that band.
        title.layoutParams = LinearLayout.LayoutParams(
            -1,
            -2
        ).apply { setMargins(dpToPx(24), 0, dpToPx(24), 0) }
        title.setText(AppResources.sheetTitle)
        title.setTextSizeRes(DimenRes.textSizeLarge).setBold()
        title.gravity = Gravity.CENTER
        root.addView(title)
        root.addSpace(12)
        val subtitle = TextView(root.context)
        subtitle.layoutParams = LinearLayout.LayoutParams(
            -1,
            -2
        ).apply { setMargins(dpToPx(24), 0, dpToPx(24), 0) }
        subtitle.setText(AppResources.sheetMessage)
        subtitle.setTextSizeRes(DimenRes.textSizeNormal).setTextColorRes(AppColors.textSecondary)
        subtitle.gravity = Gravity.CENTER
        root.addView(subtitle)
        root.addSpace(20)
        val divider = View(root.context)
        // The divider is a full-width view 1dp tall whose background color is the only thing
        // drawn.
        divider.layoutParams = LinearLayout.LayoutParams(-1, dpToPx(1))
        divider.setBackgroundColorRes(AppColors.separator)
        root.addView(divider)
        val actions = LinearLayout(root.context)
        actions.layoutParams = LinearLayout.LayoutParams(-1, dpToPx(48))
        actions.orientation = LinearLayout.HORIZONTAL
        val dismiss = TextView(actions.context)
        // A width of 0 with weight 1f makes both buttons share the row width left after the 1dp
        // separator equally.
        dismiss.layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
        dismiss.setText(AppResources.dismiss)
        dismiss.setTextSizeRes(DimenRes.textSizeLarge).setTextColorRes(AppColors.textSecondary)
        dismiss.gravity = Gravity.CENTER
        // The clicked view is passed through but onDismissClicked ignores it and only closes the
        // sheet.
        dismiss.setOnClickListener { onDismissClicked(it) }
        actions.addView(dismiss)
        val sep = View(actions.context)
        sep.layoutParams = LinearLayout.LayoutParams(dpToPx(1), -1)
        sep.setBackgroundColorRes(AppColors.separator)
        actions.addView(sep)
        val settings = TextView(actions.context)
        settings.layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
        settings.setText(AppResources.openSettings)
        settings.setTextSizeRes(DimenRes.textSizeLarge).setTextColorRes(AppColors.accent)
        settings.gravity = Gravity.CENTER
        settings.setOnClickListener { openAppSettings(it) }
        actions.addView(settings)
        root.addView(actions)
        return root
    }

    private fun onDismissClicked(it: View) {
        dismiss()
    }

    // Opens the system settings page of this app, then closes the dialog.
    private fun openAppSettings(it: View) {
        // This action string is the standard app-details settings action. A "package" scheme URI
        // holding this app's package name picks which app's page opens.
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
            data = Uri.fromParts("package", requireContext().packageName, null)
        }
        // This runs before dismiss() because Fragment.startActivity throws when the fragment is no
        // longer attached to an activity.
        startActivity(intent)
        dismiss()
    }
}
