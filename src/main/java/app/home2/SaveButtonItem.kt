package app.home2

import android.view.View
import android.widget.TextView
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextColorAttr
import app.res.AppColors
import app.res.AppResources
import app.ui.TitleToolbarView
import app.widget.Visibility
import com.github.dravedor.utils.ui.BaseFragment

class SaveButtonItem(frag: BaseFragment, title: String, private val showSave: Boolean = true) : TitleToolbarView(frag.hostContext(), title) {

    /**
     * Assigned in onSetupContent, so reading it before setup throws.
     */
    lateinit    var save: TextView

    override fun getLayoutId(): Int = dpToPx(28)
    override fun getContentPadding(): Int = 0

    override fun onSetupContent(container: Visibility) {
        save = addTextRes(container, AppResources.save, true, false).setBold()
        save.setTextColorAttr(AppColors.accent)
        // GONE rather than INVISIBLE, so a hidden save action takes no toolbar space.
        save.setVisibility(if (showSave) View.VISIBLE else View.GONE)
    }
}
