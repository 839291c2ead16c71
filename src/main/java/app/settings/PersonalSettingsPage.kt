/*
 * Builds a settings screen with one section. The section holds a labelled row whose trailing slot
 * carries a switch, with a hint text below the row. The switch starts from the personal flag in
 * LocalData.saveHintFlow, and each toggle writes the new value back through
 * LocalData.updateSaveHint. The flag is read only once, when the switch is built, so later changes
 * made elsewhere do not move the switch.
 */
package app.settings

import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setPageBackground
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes
import app.ui.TitleToolbarView
import com.cynolin.laifufm.util.LocalData
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage

class PersonalSettingsPage : LinearLayoutFragment() {

    val itemLazy = lazy { buildItem() }

    override val binding: ToolbarPage get() = itemLazy.value

    override fun LinearLayout.setupLayout() {
        setPageBackground(AppColors.pageBackground)
        addSpace(16)
        with(LayoutBuilder) {
            // Inside with, this@with is the LayoutBuilder and this is the section's container; the
            // top margin is 0 because addSpace(16) already spaces the section.
            addSection(topMarginDp = 0) { addPersonalHeader(this@with, this) }
        }
    }

    private fun addPersonalHeader(rows: LayoutBuilder, container: LinearLayout) {
        with(rows) {
            container.addSlotRow(
                AppResources.personalHeader,
                null,
            ) {
                // Inside the trailing lambda, this is the row itself, so the switch goes into the
                // row's trailing area.
                addPersonalSwitch(this)
            }
        }

        // Added to the same container after the row, so the hint appears below it inside the
        // section.
        container.addView(
            TextView(container.context).apply {
                val padding = 8.dpToPx()
                setPadding(padding, padding, padding, padding)
                setTextSizeRes(DimenRes.labelTextSize).setTextColorRes(AppColors.hintText)
                setText(AppResources.personalHeaderText)
            },
        )
    }

    private fun addPersonalSwitch(row: LinearLayout) {
        // The weighted space takes the free width, pushing the switch to the row's end.
        row.addWeightedSpace()
        val personalSwitch =
            Switch(row.context).apply {
                isChecked = LocalData.saveHintFlow.value.personal
                // The listener is attached after isChecked is set, so the initial value does not
                // trigger a write back to LocalData.
                setOnCheckedChangeListener { buttonView, checked -> onPersonalToggled(buttonView, checked) }
            }
        row.addView(personalSwitch)
    }

    private fun onPersonalToggled(buttonView: CompoundButton, checked: Boolean) {
        LocalData.updateSaveHint { personal = checked }
    }

    private fun buildItem(): TitleToolbarView {
        return TitleToolbarView(requireContext(), AppResources.personalTitle, 44)
    }
}
