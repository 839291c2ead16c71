package market

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens the app-store page of a package.
 */
object MarketLauncher {
    fun openMarket(ctx: Context, pkg: String) {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
