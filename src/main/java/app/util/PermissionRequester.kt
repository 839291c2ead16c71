/*
 * Wraps one runtime permission around an activity-result launcher. request runs the stored
 * callback at once if the permission is already granted; otherwise it launches the system prompt.
 * onResult then runs the callback or onRejected. The launcher is registered in the constructor, so
 * an instance must be created before its activity is started.
 */
package app.util

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.lifecycle.fragment.DialogHelper

class PermissionRequester(
    activity: FragmentActivity,
    val permission: String,
    var onRejected: () -> Unit = { defaultRejected(activity) }
) {
    // Holds only the latest callback, so a second request made before the first answer replaces
    // it.
    var pendingCallback: (() -> Unit)? = null
    val launcher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission(), this::onResult)

    fun request(activity: FragmentActivity, callback: (() -> Unit)? = null) {
        pendingCallback = callback
        when {
            hasPermission(activity) -> onResult(true)
            activity.shouldShowRequestPermissionRationale(permission) -> {
                DialogHelper.toast(
                    activity,
                    "此功能需要权限才能使用"
                )
                launcher.launch(permission)
            }

            else -> launcher.launch(permission)
        }
    }

    fun hasPermission(activity: FragmentActivity) = ContextCompat.checkSelfPermission(
        activity,
        permission
    ) == PackageManager.PERMISSION_GRANTED

    fun onResult(granted: Boolean) {
        if (granted) pendingCallback?.invoke() else onRejected()
        // Cleared after each result so that a later grant never reruns an old callback.
        pendingCallback = null
    }

    companion object {
        fun defaultRejected(dialogParent: FragmentActivity) {
            DialogHelper.toast(
                dialogParent,
                "此功能需要权限才能使用"
            )
        }
    }
}
