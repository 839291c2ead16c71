/*
 * A title toolbar that can also show a bold, accent-colored save text. When showSave is false,
 * that text is set to GONE and takes no space.
 */
package app.home2

import android.view.View
import android.widget.TextView
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextColorRes
import app.res.AppColors
import app.res.AppResources
import app.ui.TitleToolbarView
import app.ui.layout.ToolbarBinding
import com.github.dravedor.utils.ui.BaseFragment

class SaveButtonItem(frag: BaseFragment, title: String, private val showSave: Boolean = true) : TitleToolbarView(frag.hostContext, title) {

    /**
     * Assigned only in onSetupContent; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit    var save: TextView

    override val layoutId: Int get() = dpToPx(28)
    override val contentPadding: Int = 0

    override fun ToolbarBinding.onSetupContent() {
        save = addTextRes(AppResources.save, true, false).setBold()
        save.setTextColorRes(AppColors.accent)
        save.setVisibility(if (showSave) View.VISIBLE else View.GONE)
    }
}
