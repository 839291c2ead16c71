/*
 * Shows a Compose screen, chosen by its launch parameters, inside an activity whose base class
 * manages one fragment. setupContainer first clears detached fragments, then installs the Compose
 * tree and gives the base class only a placeholder Space. The Compose tree reads ComposeActLp,
 * draws the screen that ComposeLp describes, and may add the global floating player. It also
 * embeds a FragmentContainerView, so fragments still have somewhere to attach.
 */
package com.cynolin.laifufm.ui.widget

import android.content.Context
import android.view.View
import android.widget.Space
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.github.dravedor.utils.ui.SingleFragmentActivity
import app.home2.MySpaceScreen
import app.lifecycle.fragment.ActivityUtils
import app.telrelor.FloatingPlayerState
import app.telrelor.GlobalFloatingPlayer
import app.res.AppColors

class ComposeAct : SingleFragmentActivity() {
    override fun showFragment(frag: Fragment) {
        super.showFragment(frag)
    }

    override fun createInitialFragment(): Fragment {
        // The initial fragment is empty; all visible content comes from the Compose tree.
        return Fragment()
    }

    override fun setupContainer(): View {
        // Runs before setContent, so detached fragments are cleared before the new fragment
        // container exists.
        MySpaceScreen.removeDetachedFragments(supportFragmentManager)
        setContent { this.buildContent() }
        return Space(this)
    }

    @Composable
    private fun ComposeAct.buildContent() {
        Surface(color = Color.Transparent, contentColor = colorResource(AppColors.surfaceContent)) { this.buildInnerContent() }
    }

    @Composable
    private fun ComposeAct.buildInnerContent() {
        // The cast throws ClassCastException if the activity was started with any other
        // LaunchParams type.
        val lp = (ActivityUtils.getLaunchParams(this) as ComposeActLp).lp
        lp.CreateComposeView()
        // The player state is set to shown during composition, before GlobalFloatingPlayer is
        // composed.
        if (lp.isFloatingPlayerShown()) {
            FloatingPlayerState.show()
            GlobalFloatingPlayer()
        }
        val m = Modifier.fillMaxSize()
        // Fragment container embedded in the compose tree, using the activity's container id
        AndroidView({ context: Context ->
            val view = FragmentContainerView(context)
            view.id = containerId
            view
        }, m)
    }
}
