/*
 * Shows a low-storage warning dialog drawn with Compose and, on confirm, sends the user to a
 * storage settings screen. Both entry points take a DiskSpaceMonitor snapshot on Dispatchers.IO
 * and then build the dialog back in a lifecycle scope. The fragment path shows it only when the
 * snapshot reports low space and no dialog was recorded for today, and it stores today's date
 * first. The context path skips both checks and shows the dialog for any FragmentActivity.
 */
package app.shownotes

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.ViewGroup
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.lifecycle.fragment.dpToPx
import app.telrelor.TipsHelper
import android.app.Dialog as StorageDialog
import com.cynolin.laifufm.util.DiskSpaceMonitor
import com.cynolin.laifufm.util.LocalData
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

internal object LowStorageDialogController {

    /**
     * 检查存储状态，空间不足时显示弹窗（适用于 Fragment 内调用）
     */
    fun checkFragmentStorage(fragment: Fragment) {
        // A fragment with no context is skipped before any coroutine is launched.
        if (fragment.context == null) return
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            // The snapshot runs on Dispatchers.IO. The rest resumes in the view lifecycle scope, which
            // is cancelled when the view is destroyed.
            val snapshot = withContext(Dispatchers.IO) {
                DiskSpaceMonitor.takeSnapshot(fragment.requireContext())
            }
            // Checked again after the IO hop, because the fragment may have been detached while
            // the snapshot ran.
            if (!fragment.isAdded) return@launch
            // 用 launch 内捕获的 context
            val ctx = fragment.context ?: return@launch
            if (!snapshot.isLow) return@launch

            // Limits the dialog to once per day: a stored date string equal to today's means it
            // was already shown today, so nothing shows.
            val today = TipsHelper.todayDateString()
            val lastDate = LocalData.saveHintFlow.value.lowStorageDialogDate
            if (lastDate == today) return@launch

            // The date is stored before the dialog shows, so the day counts as used whatever the
            // user then does with the dialog.
            LocalData.updateSaveHint { recordLowStorageDate(today, it) }
            showDialog(ctx, snapshot)
        }
    }

    /**
     * 检查存储状态后直接显示弹窗（仅当 Context 为 FragmentActivity 时生效）
     */
    fun checkContextStorage(ctx: Context) {
        // Contexts that are not a FragmentActivity are ignored, because the launch needs the
        // activity's lifecycle scope; no low-space or daily check happens on this path.
        val activity = ctx as? FragmentActivity ?: return
        activity.lifecycleScope.launch {
            val snapshot = withContext(Dispatchers.IO) {
                DiskSpaceMonitor.takeSnapshot(ctx)
            }
            showDialog(ctx, snapshot)
        }
    }

    private fun recordLowStorageDate(
        today: String,
        saveHint: LocalData.SaveHint
    ) {
        saveHint.lowStorageDialogDate = today
    }

    /**
     * 尝试打开系统存储相关设置页面，优先级：
     * MANAGE_STORAGE → INTERNAL_STORAGE_SETTINGS → APPLICATION_DETAILS_SETTINGS
     */
    private fun openStorageSettings(context: Context) {
        val intents = listOf(
            Intent("android.os.storage.action.MANAGE_STORAGE"),
            Intent("android.settings.INTERNAL_STORAGE_SETTINGS"),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
            }
        )
        // Each intent gets NEW_TASK because the context may not be an activity. The first intent
        // that starts ends the loop, and a missing handler or a SecurityException moves on to the
        // next one. If all three fail, nothing happens.
        for (intent in intents) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                continue
            } catch (e: SecurityException) {
                continue
            }
        }
    }

    private fun showDialog(context: Context, snapshot: DiskSpaceMonitor.Snapshot) {
        val dialog = StorageDialog(context)
        val freeSpace = DiskSpaceMonitor.formatBytes(snapshot.freeBytes)

        val composeView = ComposeView(context).apply {
            // A Dialog has its own window, so the Compose view needs the lifecycle and saved-state
            // owners set directly; a context that is not a FragmentActivity passes null.
            val owner = context as? FragmentActivity
            setViewTreeLifecycleOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            setContent {
                // Remembered so recomposition reuses the same lambdas for this dialog and context.
                val onConfirm = remember(dialog, context) {
                    { confirmStorageSettings(dialog, context) }
                }
                val onDismiss = remember(dialog) {
                    { dismissDialog(dialog) }
                }
                LowStorageDialog(freeSpace, onConfirm, onDismiss)
            }
        }
        dialog.setContentView(composeView)
        dialog.setCancelable(true)
        dialog.show()
        // These window changes come after show(). The default background is made transparent
        // behind the Compose content, and the width is fixed at 310 dp converted to pixels while
        // the height wraps the content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window?.setLayout(310.dpToPx(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun confirmStorageSettings(dialog: StorageDialog, context: Context) {
        // The dialog is dismissed before the settings screen is launched.
        dialog.dismiss()
        openStorageSettings(context)
    }

    private fun dismissDialog(dialog: StorageDialog) {
        dialog.dismiss()
    }
}
