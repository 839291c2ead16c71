package app.ui

import android.content.Context
import app.lifecycle.fragment.ViewStyler
import app.lifecycle.fragment.dpToPx
import com.github.dravedor.utils.ui.ThemedDialog
import theme.ThemeProvider
import binding.ToolbarBinding

open class TitleToolbarView(
    context: Context,
    private val titleStr: String,
    toolbarHeight: Int = ThemeProvider.current().dialogTheme()
) : ThemedDialog(context,toolbarHeight) {

    constructor(
        context: Context,
        titleResId: Int,
        toolbarHeight: Int = ThemeProvider.current().dialogTheme()
    ) : this(
        context,
        context.getString(titleResId),
        toolbarHeight
    )

    private val toolbarHeight2 = 44.dpToPx()

    /**
     * Always 44dp, whatever toolbarHeight was passed to the constructor.
     */
    override fun getToolbarHeight(): Int {
        return toolbarHeight2
    }

    /**
     * Final so the padding, background and title are always applied; subclasses add their content
     * in onSetupContent, which runs last.
     */
    final override fun ToolbarBinding.setupContent() {
        // Only the left padding changes, to 6dp; the other sides keep their current values.
        toolbarLeftLl.setPadding(
            6.dpToPx(),
            toolbarLeftLl.paddingTop,
            toolbarLeftLl.paddingRight,
            toolbarLeftLl.paddingBottom
        )
        ViewStyler.setBackgroundColorAttr(root,0)
        addTitle(this, titleStr, true, false)
        onSetupContent()
    }

    open fun ToolbarBinding.onSetupContent() {

    }
}
