/*
 * Reports a click, then builds and shows a themed alert titled with the section's message. Only
 * for code 40096 is it non-cancelable with two buttons: recharge calls vm.onConfirm and cancel
 * invokes the view's optional onCancel. Every other code shows the title alone.
 */
package app.telrelor

import android.app.Dialog
import app.dialog.AlertBuilder
import app.theme.ThemeProvider
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.home.side.VaCreateCaseView
import com.github.dravedor.utils.ui.BaseFragment

private suspend fun showDialog(host: BaseFragment, vm: VaCreateCasePresenter, presenter: VaCreateCaseView, section: Pair<Int, String>) {
    ClickReporter.reportClickType25(null, false)
    val dialogTheme = ThemeProvider.current().dialogTheme()
    val builder = AlertBuilder(host.requireContext(), dialogTheme)
    builder.setTitle(section.second)
    // Only this error code offers a confirm / cancel choice
    if (section.first == 40096) {
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.action_recharge) { d, _ ->
            d.dismiss()
            vm.onConfirm()
        }
        builder.setNegativeButton(R.string.action_cancel) { d, _ ->
            d.dismiss()
            // onCancel is nullable, so when it is unset, cancel only dismisses the dialog.
            presenter.onCancel?.invoke()
        }
    }
    val dialog: Dialog = builder.create()
    dialog.show()
}
