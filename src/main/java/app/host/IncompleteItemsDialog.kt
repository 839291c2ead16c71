/*
 * Builds and shows an alert that lists unfinished items. One button only closes it, so the user
 * keeps editing; the other closes it and pops the host page.
 */
package app.host

import android.content.DialogInterface
import app.dialog.AlertBuilder
import app.res.AppStyles

class IncompleteItemsDialog(
    private val host: HostEditFragment,
    private val list: List<String>
) {
    fun show() {
        val builder = AlertBuilder(host.requireContext(), AppStyles.dialogThemeB)
        // Each item is quoted and joined with 、, so [A, B] gives "A"、"B" in front of the reminder
        // text.
        builder.setTitle(
            list.joinToString("\"、\"", "\"", "\"") + "还未完成，请及时补充哦"
        )
        builder.setPositiveButton("去完善") { dialogInterface, _ -> dismissDialog(dialogInterface) }
        builder.setNegativeButton("稍后操作") { dialogInterface, _ -> dismissAndNavigate(dialogInterface) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun dismissDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    private fun dismissAndNavigate(dialog: DialogInterface) {
        dialog.dismiss()
        host.popPage()
    }
}
