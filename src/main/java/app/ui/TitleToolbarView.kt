/*
 * A dialog-based toolbar that shows a title given either as a string or as a string resource.
 * setupContent is final. It pads the left area, sets the background and adds the title. It then
 * calls onSetupContent, so subclasses can add their own views only through that hook.
 */
package app.ui

import android.content.Context
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setBackgroundColorRes
import app.theme.ThemeProvider
import app.ui.layout.ToolbarBinding
import com.github.dravedor.utils.ui.ThemedDialog

open class TitleToolbarView(
    context: Context,
    private val titleStr: String,
    toolbarHeight: Int = ThemeProvider.sizes.toolbarHeight
) : ThemedDialog(context,toolbarHeight) {

    /**
     * The resource is resolved at once with context.getString, so titleResId must name a valid
     * string resource when the view is constructed.
     */
    constructor(
        context: Context,
        titleResId: Int,
        toolbarHeight: Int = ThemeProvider.sizes.toolbarHeight
    ) : this(
        context,
        context.getString(titleResId),
        toolbarHeight
    )

    private val toolbarHeight2 = 44

    /**
     * Always 44dp, whatever toolbarHeight was passed to the constructor; addToolbarTo converts it.
     */
    override val toolbarHeight: Int
        get() = toolbarHeight2

    final override fun setupContent(container: ToolbarBinding) = container.run {
        // Only the left padding is changed, to 6dp. The top, right and bottom padding keep their
        // current values.
        toolbarLeftLl.setPadding(
            6.dpToPx(),
            toolbarLeftLl.paddingTop,
            toolbarLeftLl.paddingRight,
            toolbarLeftLl.paddingBottom
        )
        root.setBackgroundColorRes(ThemeProvider.sizes.toolbarBackground)
        addTitle(titleStr, true, false)
        // The subclass hook runs after the title has been added, so subclass code can rely on the
        // title already being present.
        onSetupContent()
    }

    open fun ToolbarBinding.onSetupContent() {

    }
}
