/*
 * Puts a view inside a new FrameLayout that takes its place in the parent, at the same index and
 * with the same layout params. A full-size Compose floating player is laid over the view. The
 * player is skipped when a view tagged as the player is already found in the root tree.
 */
package app.home2

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.view.plusAssign
import app.lifecycle.fragment.parentViewGroup
import app.lifecycle.fragment.removeFromParent
import app.telrelor.GlobalFloatingPlayer

fun wrapWithFloatingContainer(view: View) : View {
    val parentViewGroup = view.parentViewGroup
    // The index is -1 only when there is no parent; then the wrapper stays detached, and only the
    // returned view can be attached.
    val index = parentViewGroup?.indexOfChild(view) ?: -1
    val layoutParams = view.layoutParams
    // A view can have only one parent, so it must be detached before the FrameLayout adds it.
    view.removeFromParent() // 解绑
    val viewGroup = FrameLayout(view.context) // 替换
    viewGroup.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) // 装入
    // It is added after the wrapped view, so it draws above it.
    addFloatingPlayerView(viewGroup) // 添加
    parentViewGroup?.addView(viewGroup, index, layoutParams)
    return viewGroup
}

fun addFloatingPlayerView(vg: ViewGroup) {
    // 检查是否已经存在
    if ((vg.rootView as? ViewGroup)?.findViewWithTag<View>("global_floating_player_compose_view") != null) {
        return
    }

    val floatingPlayerComposeView = ComposeView(vg.context)
    floatingPlayerComposeView.tag = "global_floating_player_compose_view"
    // The composition is disposed when the lifecycle of the view tree is destroyed.
    floatingPlayerComposeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)

    floatingPlayerComposeView.setContent {
        GlobalFloatingPlayer()
    }

    vg.addView(floatingPlayerComposeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
}
