package com.github.dravedor.utils.ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import androidx.core.view.WindowCompat
import app.lifecycle.fragment.DialogHelper
import app.lifecycle.fragment.HostContext
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.listenInsets
import app.lifecycle.fragment.resolveColor

/**
 * 底部表单弹窗基类。
 *
 * 视觉上自动应用圆角背景，并处理系统 Insets（避让系统栏和键盘）：
 * - 导航栏：底部内边距
 * - 输入法 (IME)：底部内边距
 */
abstract class BaseBottomSheetDialog(
    @LayoutRes themeResId: Int = 0,
    private val backgroundColor: Int = dialogBehavior.color
) : BottomSheetDialogFragment(themeResId), DelegatingNavigator, HostContext {

    companion object {
        /**
         * Assign this before the first dialog is built. The constructor's default backgroundColor
         * reads it, and an unset lateinit throws UninitializedPropertyAccessException.
         */
        lateinit var dialogBehavior: DialogHelper.DialogStyle
    }

    /**
     * 是否可以拖拽关闭。默认为 true。
     */
    open val hideable: Boolean = true

    /**
     * 获取 DialogFragment 关联的 Activity，若不存在则抛出异常。
     */
    open val requiredActivity: FragmentActivity get() = requireActivity()

    override val hostContext: Context get() = requireContext()

    /**
     * 解析颜色并应用顶部圆角背景。
     * @param colorRes 颜色
     * @param radiusDp 圆角半径 (dp)，默认为 dialogBehavior.cornerRadius
     */
    fun View.bgBottomDialog(
        colorRes: Int = backgroundColor,
        radiusDp: Int = dialogBehavior.cornerRadius
    ): View {
        val color = resolveColor(context, colorRes)

        // An existing GradientDrawable background is reused, so repeated insets dispatches keep
        // one drawable.
        val drawable = (background as? GradientDrawable ?: GradientDrawable())
        // Mutating keeps these color and radius changes from reaching other views that share the
        // same drawable state.
        drawable.mutate()
        drawable.setColor(color)
        drawable.cornerRadius = 0.dpToPx().asFloat()
        
        // 只设置顶部两个角的圆角
        val radius = radiusDp.dpToPx().asFloat()
        // There are eight values, an x and y radius for each corner, starting at top-left and
        // going clockwise. The bottom corners stay square.
        drawable.cornerRadii = floatArrayOf(
            radius, radius,  // top-left
            radius, radius,  // top-right
            0f, 0f,        // bottom-right
            0f, 0f         // bottom-left
        )
        background = drawable
        return this
    }

    /**
     * 设置 Inset 监听。
     * 此方法支持子类重写以处理特殊布局。
     * @param view 需要应用 Inset 监听的根视图
     */
    @CallSuper
    open fun setupInsetsListener(view: View?) {
        view?.listenInsets(false, WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime()) { insets ->
            val dialog = this
            // The listener sits on the decor view, but padding goes to the parent of the
            // fragment's view. Before that view is attached, the cast yields null and nothing is
            // applied.
            dialog.applyInsets(dialog.view?.parent as? View, insets)
        }
    }

    /**
     * 应用 Insets 到指定视图。
     * 子类可以重写此方法以实现特殊的 Inset 处理逻辑。
     * @param view 需要应用 Insets 的视图
     * @param insets 系统 Insets 信息
     */
    open fun applyInsets(view: View?, insets: Insets) {
        view?.bgBottomDialog()

        // Bottom padding is recomputed from the insets each time, so it never accumulates. For
        // example, a 48px navigation bar at density 2 gives 48 + 24 = 72px.
        view?.updatePadding(
            bottom = insets.bottom + 12.dpToPx()
        )
    }

    /**
     * 获取生命周期感知 Scope。
     */
    val viewLifecycleScope get() = viewLifecycleOwner.lifecycleScope

    /**
     * 获取底部表单的 Soft Input Mode。
     * 默认为 SOFT_INPUT_ADJUST_RESIZE | SOFT_INPUT_STATE_ALWAYS_HIDDEN。
     */
    open val softInputMode: Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN

    /**
     * 配置 BottomSheetBehavior。
     * 子类可以重写此方法以控制展开状态、跳过折叠等行为。
     * @param behavior 要配置的 BottomSheetBehavior 实例
     */
    open fun configureBehavior(behavior: BottomSheetBehavior<*>) {
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
        behavior.isHideable = hideable
    }

    /**
     * 设置遮罩透明度。
     * @param dimAmount 透明度 (0.0f - 1.0f)
     */
    fun setDimAmount(dimAmount: Float) {
        dialog?.window?.setDimAmount(dimAmount)
    }

    /**
     * 动态设置拖拽隐藏。
     * @param canHide 是否可以隐藏
     */
    fun setHideable(canHide: Boolean) {
        (dialog as? BottomSheetDialog)?.behavior?.isHideable = canHide
    }

    /**
     * 设置状态栏样式。
     * @param isLight 是否为浅色状态栏
     */
    fun setLightStatusBar(isLight: Boolean) {
        dialog?.window?.let { w -> setLightStatusBar(w, isLight) }
    }

    private fun setLightStatusBar(w: Window, isLight: Boolean) {
        WindowCompat.getInsetsController(w, w.decorView).isAppearanceLightStatusBars = isLight
    }

    override val navigator: Navigator by lazy { FragmentNavigator(this) }

    /**
     * 关闭回调，在弹窗关闭时调用。
     */
    var onDismissCallback: () -> Unit = {}

    /**
     * 关闭时触发。
     */
    override fun onDismiss(dialog: DialogInterface) {
        onDismissCallback.invoke()
        super.onDismiss(dialog)
    }

    override fun getTheme(): Int = dialogBehavior.theme

    /**
     * 创建基础的 BottomSheetDialog，并应用通用配置。
     * 子类可以在返回值基础上设置 Behavior、Inset 监听及自定义配置。
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // BottomSheetDialogFragment creates a BottomSheetDialog, so this cast holds.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        configureBehavior(dialog.behavior)

        // 软键盘模式
        dialog.window?.setSoftInputMode(softInputMode)

        // 用户提供的状态栏样式
        if (dialogBehavior.lightStatusBars != null) {
            // A null value leaves the status bar appearance untouched.
            // The fragment's dialog is not set yet, so the new dialog's own window is styled.
            dialog.window?.let { w -> setLightStatusBar(w, dialogBehavior.lightStatusBars!!) }
        }
        // With no window, no listener is installed and no background or padding is applied.
        setupInsetsListener(dialog.window?.decorView)

        return dialog
    }
}
