/*
 * Shows a small loading overlay and removes it again. The overlay is a translucent 48dp
 * sub-window, centered on the activity's window, that holds a playing Rive animation.
 * createSession builds a session and shows it at once. show finds the host activity and does the
 * window work on the main thread. After the view is added, the session observes the activity
 * lifecycle, so pausing or destroying the activity dismisses the overlay. dismiss clears its
 * references first, then stops the animation, then posts removal of the view to the main thread.
 */
package app.ui

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.lifecycle.fragment.ColorUtils2
import app.lifecycle.fragment.CoroutineContextProvider
import app.lifecycle.fragment.HostContext
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.findActivity
import app.rive.runtime.kotlin.RiveAnimationView
import app.rive.runtime.kotlin.core.Alignment
import app.rive.runtime.kotlin.core.Fit
import app.res.AppColors
import app.res.AppKeys

/**
 * Loading overlay provider：在 Activity 的 WindowManager 上 add/remove 一个 FrameLayout 承载 Rive 动画。
 */
class RiveOverlayProvider(
  private val displayMode: Int = 0,
) : CoroutineContextProvider {

  /**
   * The session is returned even if show gave up early. Dismissing such a session does nothing,
   * because none of its references were set.
   */
  override fun createSession(ctx: HostContext): CoroutineContextProvider.OverlaySession? =
    RiveOverlaySession(displayMode).also { it.show(ctx) }

  class RiveOverlaySession(private val displayMode: Int) : CoroutineContextProvider.OverlaySession {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * These three references are set together only after addView succeeds, and dismiss clears them
     * together. A non-null overlayView marks a live overlay.
     */
    @Volatile private var overlayView: View? = null
    @Volatile private var windowManager: WindowManager? = null
    @Volatile private var riveView: RiveAnimationView? = null
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * Dismissing on pause, not only on destroy, removes the overlay as soon as the activity leaves
     * the foreground.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
      override fun onPause(owner: LifecycleOwner) { dismiss() }
      override fun onDestroy(owner: LifecycleOwner) { dismiss() }
    }

    fun show(ctx: HostContext) {
      // Skips the call if this session already shows an overlay.
      if (overlayView != null) return
      val context = ctx.hostContext
      val host = context.findActivity()
      if (host == null || host.isFinishing || host.isDestroyed) {
        AppLogger.logError("LoadingInfoMain", "skip show loading: activity invalid")
        return
      }
      if (Looper.myLooper() == Looper.getMainLooper()) {
        showOverlayWindow(host, context)
      } else {
        mainHandler.post {
          showOverlayWindow(host, context)
        }
      }
    }

    override fun dismiss(ctx: HostContext) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
        dismiss()
      } else {
        mainHandler.post {
          dismiss()
        }
      }
    }

    private fun showOverlayWindow(host: FragmentActivity, context: android.content.Context) {
      // Checked again here, because a posted call can run after the activity finished or after
      // another call added the overlay.
      if (overlayView != null) return
      if (host.isFinishing || host.isDestroyed) return
      val params = WindowManager.LayoutParams(
        dpToPx(48),
        dpToPx(48),
        WindowManager.LayoutParams.FIRST_SUB_WINDOW,
        0,
        PixelFormat.TRANSLUCENT
      ).apply {
        gravity = Gravity.CENTER
        // A sub-window needs the parent window's token. The token is null until the decor view is
        // attached, and in that case nothing is shown.
        token = host.window?.decorView?.windowToken
      }
      if (params.token == null) {
        AppLogger.logError("LoadingInfoMain", "skip show loading: window token null")
        return
      }
      val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val container = FrameLayout(context).apply {
        setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        val bgColor = ColorUtils2.withAlpha(
          context.getColor(AppColors.overlayBackground),
          0.64f
        )
        // mutate keeps the color and radius changes off any drawable state shared with other
        // views.
        val drawable = (background as? GradientDrawable) ?: GradientDrawable()
        drawable.mutate()
        drawable.setColor(bgColor)
        drawable.cornerRadius = dpToPx(12).asFloat()
        background = drawable
        // Being clickable, the box consumes the touches that land on it.
        isClickable = true
      }
      val rive = RiveAnimationView(context).apply {
        setRiveResource(AppKeys.loadingAnimation)
        fit = Fit.CONTAIN
        alignment = Alignment.CENTER
        play()
      }
      container.addView(
        rive,
        FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        )
      )
      // The references are stored and the lifecycle is bound only if addView succeeds. A failure
      // is only logged, and the session stays empty.
      runCatching {
        wm.addView(container, params)
        windowManager = wm
        overlayView = container
        riveView = rive
        bindLifecycle(host)
      }.onFailure { throwable ->
        AppLogger.logDebug("LoadingInfoMain", "show loading failed: ${throwable.message}")
      }
    }

    fun bindLifecycle(host: Any?) {
      // Hosts that are not LifecycleOwners are ignored. Binding to the same owner again does
      // nothing, and a different owner replaces the old observer.
      val owner = host as? LifecycleOwner ?: return
      if (lifecycleOwner === owner) return
      unbindLifecycle()
      // No observer is added to a lifecycle that is already destroyed, since it would deliver no
      // further events.
      if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
      lifecycleOwner = owner
      owner.lifecycle.addObserver(lifecycleObserver)
    }

    fun unbindLifecycle() {
      lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
      lifecycleOwner = null
    }

    fun dismiss() {
      // When all three references are null the call returns, so a second call, such as onDestroy
      // after onPause, does nothing.
      val hadOverlay = overlayView != null || riveView != null || windowManager != null
      if (!hadOverlay) return
      val container = overlayView
      val wm = windowManager
      val riveAnimatedView = riveView
      // Clearing the fields before the posted removal lets a new show go ahead and keeps a
      // repeated dismiss from removing the same view twice.
      overlayView = null
      windowManager = null
      riveView = null
      unbindLifecycle()
      // 先停动画，再投递到主线程移除 view。
      runCatching { riveAnimatedView?.stop() }.onFailure { throwable ->
        AppLogger.logError("LoadingInfoMain", "stop rive failed: ${throwable.message}")
      }
      mainHandler.post {
        runCatching {
          // Removal is attempted only while the container is still attached to a window.
          if (container != null && wm != null && container.isAttachedToWindow) {
            wm.removeViewImmediate(container)
          }
        }.onFailure { throwable ->
          AppLogger.logDebug("LoadingInfoMain", "hide loading failed: ${throwable.message}")
        }
      }
    }
  }
}
