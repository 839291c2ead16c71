/*
 * lifecycleCallbacks ties a full-screen Compose overlay to activity resume and destroy events.
 * attachOverlay goes ahead only for a live BaseActivity when shouldShowOverlay allows it. It uses
 * overlayTag to find an existing overlay, so repeated resumes still leave a single one, and
 * detachOverlay looks up the same tag. The overlay shows BaseActivity.devToolsOverlay inside a
 * light MaterialTheme.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.cynolin.laifufm.util.devToolsOverlay
import com.github.dravedor.utils.ui.BaseActivity

/**
 * 开发工具浮窗。
 *
 * 在 [android.app.Activity.onResume] 时将 ComposeView 添加到 `android.R.id.content`，
 * 并调用 [View.bringToFront] 置于最上层。
 * 在 [android.app.Activity.onDestroy] 时移除。
 */
object DevToolsOverlay {

    val lifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            attachOverlay(activity)
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            detachOverlay(activity)
        }
    }

    /** 是否显示浮窗，当前恒为 false。 */
    fun shouldShowOverlay(): Boolean = false

    /**
     * 如果需要，将 Compose 浮窗附加到指定 Activity 的内容视图。
     */
    fun attachOverlay(activity: Activity) {
        // Other activity types are ignored because the overlay content calls
        // BaseActivity.devToolsOverlay.
        val act = activity as? BaseActivity ?: return
        if (act.isFinishing || act.isDestroyed) return
        if (!shouldShowOverlay()) return

        val decorView = getDecorView(act) ?: return
        // Each resume after the first finds the existing tagged view and returns, so no duplicate
        // overlay is added.
        if (decorView.findViewWithTag<View>(overlayTag) != null) return

        val composeView = ComposeView(act).apply {
            tag = overlayTag
            // The composition is disposed when the view tree's lifecycle owner is destroyed, not
            // merely when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { overlayContent(act) }
        }

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        decorView.addView(composeView, layoutParams)
        // Moves the overlay to the end of the content view's child order, above its siblings.
        composeView.bringToFront()
    }

    fun detachOverlay(activity: Activity) {
        // Returns quietly when the content view or the tagged overlay is missing, so it can run on
        // every destroy, including for activities that never got an overlay.
        val decorView = getDecorView(activity) ?: return
        decorView.findViewWithTag<View>(overlayTag)?.let {
            decorView.removeView(it)
        }
    }

    fun getDecorView(activity: Activity): ViewGroup? {
        // A null result makes both attach and detach return early.
        return activity.findViewById(android.R.id.content)
    }

    @Composable
    private fun overlayContent(activity: BaseActivity) {
        MaterialTheme(lightColorScheme()) {
            devToolsContent(activity)
        }
    }

    @Composable
    private fun devToolsContent(activity: BaseActivity) {
        activity.devToolsOverlay()
    }

    /**
     * Shared by attach and detach to find the overlay among the content view's descendants.
     */
    private const val overlayTag = "laifu_dev_tools_overlay"
}
