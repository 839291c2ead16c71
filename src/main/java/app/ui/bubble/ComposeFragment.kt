/*
 * Hosts a Compose screen in a fragment. onCreateView returns an empty ComposeView, and setupView
 * later reads the ComposeLpWrap launch params and sets the content through PageContent. setupView
 * depends on that view already existing, since requireView throws before onCreateView has returned
 * one.
 */
package app.ui.bubble

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import app.lifecycle.fragment.getLaunchParams
import app.res.AppColors
import com.cynolin.laifufm.ui.widget.ComposeLp
import com.cynolin.laifufm.ui.widget.ComposeLpWrap
import com.github.dravedor.utils.ui.BaseFragment

/**
 * A page that shows the Compose screen of the ComposeLpWrap in its arguments.
 */
class ComposeFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, not when
            // the view leaves the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }

    override fun setupView() {
        val lp = getLaunchParams<ComposeLpWrap>().lp
        (requireView() as ComposeView).setContent { PageContent(lp) }
    }
}

/** The screen of [lp], on the page background unless it draws its own. */
@Composable
internal fun PageContent(lp: ComposeLp) {
    // A screen that opts out of the default style draws everything itself, with no background
    // surface and no navigation-bar padding.
    if (!lp.useDefaultStyle) {
        lp.CreateComposeView()
        return
    }
    Surface(color = colorResource(AppColors.pageBackground), contentColor = colorResource(AppColors.surfaceContent)) {
        // Both branches fill the whole size; only the navigation-bar inset padding depends on the
        // screen's request.
        val modifier = if (lp.needNavBarPadding()) Modifier.fillMaxSize().navigationBarsPadding() else Modifier.fillMaxSize()
        Box(modifier) { lp.CreateComposeView() }
    }
}
