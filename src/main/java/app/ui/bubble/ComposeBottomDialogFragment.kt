package app.ui.bubble

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import app.lifecycle.fragment.getLaunchParams
import com.cynolin.laifufm.ui.widget.ComposeBottomDialogLp
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A bottom sheet that shows the Compose screen of the ComposeBottomDialogLp in its arguments.
 * A screen that turns swiping off can be closed only by its own controls or a tap outside.
 */
class ComposeBottomDialogFragment : BaseBottomSheetDialog() {

    private val lp get() = getLaunchParams<ComposeBottomDialogLp>().lp

    override fun configureBehavior(behavior: BottomSheetBehavior<*>) {
        super.configureBehavior(behavior)
        behavior.isDraggable = lp.isSwipeEnabled()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            val content = lp
            setContent { content.CreateComposeView() }
        }
}
