package app.home2

import android.view.View
import android.widget.TextView
import app.databinding.Visibility
import app.lifecycle.fragment.setBold
import app.res.AppResources
import app.ui.TitleToolbarView
import com.github.dravedor.utils.ui.j
import com.github.dravedor.utils.ui.k_2

class ToolbarWithCancel : TitleToolbarView {

    private val fragment: k_2
    /**
     * Both are set only in onSetupContent; reading either before that throws.
     */
    lateinit var cancel: TextView
    lateinit var finish: TextView

    constructor(frag: k_2, title: String) : super(frag.k(), title) {
        fragment = frag
    }

    override fun Visibility.onSetupContent() {
        // Back is hidden and the side padding cleared so the added texts take its place.
        back.visibility = View.GONE
        toolbarLeftLl.setPadding(0, 0, 0, 0)
        toolbarRightLl.setPadding(0, 0, 0, 0)
        cancel = addTextRes(this, AppResources.cancel, false, false)
        cancel.setOnClickListener { fragment.j() }
        finish = addTextRes(this, AppResources.finish, true, false).setBold()
    }
}
