/*
 * Shows a centered custom toast whose text sits in a rounded, themed bubble, and always builds it
 * on the main thread. show looks for an Activity behind the host context. If it finds one, it uses
 * runOnUiThread with that context. Otherwise it posts to the main Looper and builds the toast from
 * the application context. The text is message, or the string for messageRes when message is null.
 * errorStyle and isPersistent only decide whether the device vibrates.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import app.lifecycle.fragment.HostContext
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.findActivity
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.vibrateShort
import app.res.AppColors
import app.res.DimenRes

class ToastMessage(
    private val errorStyle: Boolean = true,
    private val message: String? = null,
    private val messageRes: Int = 0,
    private val isShort: Boolean = true,
    private val isPersistent: Boolean = false
): ToastUtil {
    override fun show(ctx: HostContext) {
        val context = ctx.hostContext
        val activity = context.findActivity()

        if (activity != null) {
            // runOnUiThread runs the block at once if already on the UI thread, and otherwise
            // queues it.
            activity.runOnUiThread {
                showOnMainThread(context)
            }
        } else {
            // Without an Activity, posting to the main Looper still guarantees the views and the
            // Toast are created on the main thread, even when show is called from a background
            // thread.
            Handler(Looper.getMainLooper()).post {
                showOnAppContext(context)
            }
        }
    }

    private fun showOnMainThread(context: Context) {
        showToast(context)
    }

    private fun showOnAppContext(context: Context) {
        val wrappedContext = context.applicationContext
        showToast(wrappedContext)
    }

    private fun showToast(context: Context) {
        val toast = Toast(context)

        val toastView = TextView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // 设置背景颜色
            val bgColor = AppColors.toastBackground.getColorRes()
            // A fresh TextView normally has no GradientDrawable, so a new one is created. mutate
            // keeps the color and radius changes from reaching other drawables that share the same
            // constant state.
            val drawable = (background as? GradientDrawable)
                ?: GradientDrawable()
            drawable.mutate()
            drawable.setColor(bgColor)
            drawable.cornerRadius = (12).dpToPx().asFloat()
            background = drawable

            // 设置内边距
            val padding = (12).dpToPx()
            setPadding(padding, padding, padding, padding)

            setTextSizeRes(DimenRes.bodyTextSize).setTextColorRes(AppColors.toastText)

            // 设置文本
            text = message ?: context.getString(messageRes)

            // Normal toasts and persistent error toasts vibrate. For example, errorStyle = true
            // with isPersistent = false shows silently.
            if (!errorStyle || isPersistent) {
                vibrateShort()
            }
        }

        toast.view = toastView
        toast.setGravity(Gravity.CENTER, 0, 0)
        // isShort maps to LENGTH_SHORT, and false maps to LENGTH_LONG.
        toast.duration = if (isShort) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        toast.show()
    }
}
