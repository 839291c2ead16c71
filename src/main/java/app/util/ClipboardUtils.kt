/*
 * Copies text to the system clipboard and shows a toast confirmation when the theme supplies one.
 * It also checks whether an intent has an activity to handle it, and hands link opening to
 * UrlOpener. When a context is omitted or null, BaseActivity.currentActivity() is used instead.
 */
package app.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import app.theme.ThemeProvider
import app.lifecycle.fragment.DialogHelper
import app.lifecycle.fragment.getAppString
import com.github.dravedor.utils.ui.BaseActivity

object ClipboardUtils {
    fun String.copyToClipboard(ctx: Context = BaseActivity.currentActivity()) {
        val clipboard: ClipboardManager =
            ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData = ClipData.newPlainText("label", this)
        clipboard.setPrimaryClip(clip)
        // A resource id of 0 means no confirmation message is configured
        if (ThemeProvider.current().copyHintRes() == 0) return
        DialogHelper.toast(
            ctx,
            getAppString(ThemeProvider.current().copyHintRes())
        )
    }

    fun canResolveIntent(intent: Intent?, context: Context?): Boolean {
        // A null intent gives false, and a null context falls back to the current activity's
        // package manager.
        return intent?.resolveActivity(context?.packageManager ?: BaseActivity.currentActivity().packageManager) != null
    }

    fun String.openLink(ctx: Context = BaseActivity.currentActivity()) = UrlOpener.openUrlString(this, ctx)
}
