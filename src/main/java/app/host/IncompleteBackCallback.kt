/*
 * Intercepts back presses on the host edit page. Unsaved edits bring up a save-or-discard dialog;
 * otherwise the press goes on to the activity's other back handlers.
 */
package app.host

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import app.dialog.AlertBuilder
import app.res.AppStyles
import kotlin.jvm.internal.Ref

class IncompleteBackCallback(
    private val fragment: Fragment,
    private val host: HostEditFragment,
    private val isSaved: Ref.BooleanRef,
    private val unusedHost: HostEditFragment,
    private val dialogResult: Ref.BooleanRef
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // The dialog appears only when both host.u0() and isSaved are false; if either is true,
        // the press goes through.
        if (!(host.u0() || isSaved.element)) {
            val builder = AlertBuilder(host.requireContext(), AppStyles.dialogThemeA)
            builder.setTitle("是否保存本次编辑内容")
            builder.setPositiveButton("保存", CancelClickListener(dialogResult, host))
            builder.setNegativeButton("放弃", ConfirmClickListener(dialogResult, host))
            builder.create().show()
            return
        }
        // let the next handler in the dispatcher process this back press
        isEnabled = false
        fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
        // Re-enabled so the next back press is intercepted again.
        isEnabled = true
    }
}
