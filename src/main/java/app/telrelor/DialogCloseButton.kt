/*
 * Builds a toolbar of height 56 for a bottom sheet dialog, with a bold title and a close icon that
 * dismisses that dialog.
 */
package app.telrelor

import android.view.View
import app.lifecycle.fragment.setBold
import app.res.AppDrawables
import app.ui.layout.ToolbarBinding
import app.ui.TitleToolbarView
import com.github.dravedor.utils.ui.BaseBottomSheetDialog

class DialogCloseButton(
    private val dialog: BaseBottomSheetDialog,
    text: String,
): TitleToolbarView(
    context = dialog.requireContext(),
    titleStr = text,
    toolbarHeight = 56,
) {
    override fun ToolbarBinding.onSetupContent() {
        // Hides the back control, leaving the close icon to dismiss the sheet.
        back.visibility = View.GONE
        titleView.setBold()
        addIconRes(AppDrawables.close, true)
            .setOnClickListener {
                dialog.dismiss()
            }
    }
}
