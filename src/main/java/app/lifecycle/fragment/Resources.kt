package app.lifecycle.fragment

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * The running Application; set by ThemeProvider.setup, before any page is built.
 */
lateinit var application: Application
    internal set

val appContext: Context get() = application

fun isDebug(): Boolean = (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/** Walks the ContextWrapper chain to the activity, or null when there is none (application context). */
fun Context.findActivity(): FragmentActivity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

fun Activity.finishActivity() = finish()

fun Context.resolveColor(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

@JvmName("resolveColorIn")
fun resolveColor(context: Context, @ColorRes colorRes: Int): Int = context.resolveColor(colorRes)

fun getColorRes(@ColorRes colorRes: Int): Int = colorRes.getColorRes()

fun dpToPx(dp: Int): Int = dp.dpToPx()

fun withOpaqueAlpha(color: Int): Int = color.withOpaqueAlpha()

@JvmName("appStringOf")
fun getAppString(@StringRes res: Int): String = res.appString

fun Int.getAppString(): String = appString

fun Int.spValue(): Float = toFloat()

fun Int.asFloat(): Float = toFloat()

@JvmName("asFloatOf")
fun asFloat(value: Int): Float = value.toFloat()

fun Drawable.tintWithAttr(@ColorRes colorRes: Int): Drawable = mutate().also { it.setTint(colorRes.getColorRes()) }

object ColorUtils2 {
    /** Replaces the alpha of [color] with [alpha] (0..1), e.g. 0.64f gives 0xA3. */
    @JvmStatic
    fun withAlpha(color: Int, alpha: Float): Int =
        Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    /** Paints the window of [act] with the colour resource [colorRes]. */
    @JvmStatic
    fun applyBgColor(act: Activity, @ColorRes colorRes: Int) = act.window.decorView.setBackgroundColor(act.getColor(colorRes))
}

/** Creates the directory (and parents) when missing. */
fun File.ensureDirectory(): File = apply { if (!exists()) mkdirs() }
