/*
 * Opens album sharing for an AlbumLp, either from the current activity or from a fragment. Both
 * entry points show an unavailable toast and stop when the album ID is "0". Otherwise the AlbumLp
 * is passed on unchanged.
 */
package app.album

import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.ToastUtil
import app.res.AppResources
import app.ui.UiFactory
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.web.ShareLandingAct
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.BaseFragment
import com.github.dravedor.utils.ui.Navigator

fun openShareLanding(albumLp: AlbumLp) {
    if (albumLp.albumId == "0") {
        ToastUtil.show(UiFactory.normalToast(AppResources.unavailableMessageRes))
        return
    }
    // Looking up the current activity may fail; treat that as no activity.
    val activity = runCatching { BaseActivity.currentActivity() }.getOrNull()
    // Without a current activity, nothing starts and no toast is shown.
    if (activity != null) {
        activity.runOnUiThread {
            // Starting the activity is posted to the activity's UI thread.
            ActivityUtils.startActivity(activity, ShareLandingAct::class, albumLp, null)
        }
    }
}

fun BaseFragment.showShareDialog(albumLp: AlbumLp) {
    if (albumLp.albumId == "0") {
        UiFactory.normalToast(AppResources.unavailableMessageRes).show(this)
        return
    }
    Navigator.navigate(this, albumLp)
}
