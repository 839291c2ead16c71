/*
 * Provides a toolbar variant with no back button and no side padding, with a cancel label that
 * pops the owning fragment's page and a bold finish label. The finish label gets no click handler
 * here; the owner sets one through the public field once setup has run.
 */
package app.home2

import android.view.View
import android.widget.TextView
import app.lifecycle.fragment.setBold
import app.res.AppResources
import app.ui.TitleToolbarView
import app.ui.layout.ToolbarBinding
import com.github.dravedor.utils.ui.BaseFragment

class ToolbarWithCancel : TitleToolbarView {

    private val fragment: BaseFragment
    /**
     * Both labels are assigned in onSetupContent, and reading either one before that throws.
     */
    lateinit var cancel: TextView
    lateinit var finish: TextView

    /**
     * Takes its context from the fragment, so the fragment must already be attached.
     */
    constructor(frag: BaseFragment, title: String) : super(frag.requireContext(), title) {
        fragment = frag
    }

    override fun ToolbarBinding.onSetupContent() {
        back.visibility = View.GONE
        toolbarLeftLl.setPadding(0, 0, 0, 0)
        toolbarRightLl.setPadding(0, 0, 0, 0)
        cancel = addTextRes(AppResources.cancel, false, false)
        cancel.setOnClickListener { fragment.popPage() }
        finish = addTextRes(AppResources.finish, true, false).setBold()
    }
}
