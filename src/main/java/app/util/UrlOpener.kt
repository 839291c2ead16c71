/*
 * Opens a URL with an ACTION_VIEW intent. If startActivity throws, for example when no app handles
 * the link, a toast is shown instead.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.lifecycle.fragment.DialogHelper

object UrlOpener {
    fun openUrlString(url: String, ctx: Context) {
        openUrl(Uri.parse(url), ctx)
    }

    fun openUrl(url: Uri, ctx: Context) {
        val intent = Intent(Intent.ACTION_VIEW, url)
        runCatching { ctx.startActivity(intent) }.onFailure {
            DialogHelper.toast(
                ctx,
                "app not found"
            )
        }
    }
}
