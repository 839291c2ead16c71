/*
 * Lets a fragment pick an image from the device and get it back as a cropped Bitmap through
 * onResult. pickImage() is the entry point: on API 33 and above it checks READ_MEDIA_IMAGES first,
 * and below 33 it opens the system content picker straight away. A permission result comes back
 * through requestPermission, and a picked Uri through pickImage. The Uri reaches CropImageDialog
 * through its static pendingImageUri, and the bitmap comes back from its cropResultFlow. Both
 * launchers are registered when the object is built, so it has to be created while the fragment is
 * still initializing.
 */
package app.home2

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.deviceid.CropImageDialog
import app.lifecycle.fragment.launchInViewLifecycleScope
import app.shownotes.StorageInfoSheet
import com.github.dravedor.utils.ui.BaseFragment
import kotlinx.coroutines.flow.first

// ── ImagePicker ────────────────────────────────────────────────

class ImagePicker(
    private val fragment: BaseFragment,
    private val onResult: (Bitmap) -> Unit
) {
    /**
     * Stores only the "asked" flag. A first request and a permanent denial both report no
     * rationale, and this flag is what tells them apart.
     */
    private val prefs by lazy { fragment.requireContext().getSharedPreferences("pick_img_perm", 0)                }

    private val pickImage = fragment.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // This is set before the dialog is shown, so the dialog can read the Uri from the
            // companion.
            CropImageDialog.pendingImageUri = uri
            CropImageDialog().show(fragment.childFragmentManager, "crop")
            // This waits for one crop result. A null result calls nothing.
            fragment.launchInViewLifecycleScope { CropImageDialog.cropResultFlow.first()?.let{ onResult(it) } }
        }
    }
    /**
     * A denial with no rationale means "don't ask again", so only the settings sheet can help.
     */
    private val requestPermission = fragment.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pickImage.launch("image/*")
        else if (Build.VERSION.SDK_INT >= 33 && !fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) showSettingsDialog()
    }

    fun pickImage() {
        if (Build.VERSION.SDK_INT >= 33) {
            val granted = ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            val asked = prefs.getBoolean("asked", false)
            val needRationale = fragment.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)

            if (granted) pickImage.launch("image/*")
            else when {
                // The user was asked before and no rationale is offered, so the permission is
                // denied for good. A new request would return at once.
                asked && !needRationale -> showSettingsDialog()
                else -> askPermission(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else pickImage.launch("image/*")
    }

    private fun askPermission(permission: String) {
        // The flag is written before the request, so the next call can spot a permanent denial
        // even if the process dies meanwhile.
        prefs.edit().putBoolean("asked", true).apply()
        requestPermission.launch(permission)
    }

    private fun showSettingsDialog() = StorageInfoSheet().show(fragment.childFragmentManager, "pick_img_settings")
    companion object
}
