/*
 * Shows a bottom sheet with a large share image and, below it, a header plus a save-to-gallery
 * button. onCreateView reads the launch parameters, loads the image and stores the button area in
 * actionRow. applyInsets later pads that area using actionRow. Saving runs in a background
 * coroutine: it shows a loading state, downloads the image and writes it to the system gallery. It
 * then toasts and dismisses on the main thread and reports the click. Dismissing this sheet also
 * dismisses a parent ShareOptionsDialog when there is one.
 */
package app.telrelor

import android.content.ContentValues
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.graphics.Insets
import androidx.core.graphics.drawable.toBitmapOrNull
import app.deviceid.WxShareHelper
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.Dispatchers
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.dpToPx
import app.ui.UiFactory.loadImage
import app.res.AppDrawables
import app.ui.UiFactory
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.home.side.ShareDialog2Lp
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.createLinearLayout
import com.github.dravedor.utils.ui.addToolbarTo
import java.io.File
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.github.dravedor.utils.ui.exceptionHandler

class ShareImageDialog : BaseBottomSheetDialog() {
    /**
     * Stays null until onCreateView runs; while null, applyInsets leaves padding and background
     * untouched.
     */
    private var actionRow: View? = null

    override fun applyInsets(sheet: View?, insets: Insets) {
        if (sheet != null) {
            // Clears the sheet's own background so only the action area carries the bottom-dialog
            // styling set below.
            sheet.setBackgroundResource(0)
        }
        val actionContent = actionRow
        if (actionContent != null) {
            // The bottom padding is the system inset plus 24dp; for example, a 48px inset at
            // density 3 gives 48 + 72 = 120px.
            actionContent.setPadding(
                actionContent.paddingLeft,
                actionContent.paddingTop,
                actionContent.paddingRight,
                insets.bottom + 24.dpToPx(),
            )
        }
        actionContent?.bgBottomDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The cast throws if the launch parameters are not ShareDialog2Lp.
        val lp = ActivityUtils.getLaunchParams(this) as ShareDialog2Lp
        val content = createLinearLayout(requireContext())
        content.gravity = 0x51
        val context = content.context
        // Height is fixed at 525dp and width wraps; with adjustViewBounds the width follows the
        // image's aspect ratio.
        val image = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                525.dpToPx(),
            ).apply {
                setMargins(0, 2.dpToPx(), 0, 10.dpToPx())
            }
            scaleType = ImageView.ScaleType.CENTER_CROP
            adjustViewBounds = true
            roundCorners(16)
        }
        // This view is also the bitmap source when saving on Android versions below 10.
        image.loadImage(lp.shareInfo.shareImageUrl)
        content.addView(image)

        val shareRow = createLinearLayout(requireContext())
        val closeButton = createShareTarget()
        // The header goes into shareRow first, so it sits above the button row.
        closeButton.addToolbarTo(shareRow)
        val row = LinearLayout(shareRow.context).apply {
            setPadding(16.dpToPx(), 8.dpToPx(), 16.dpToPx(), 0)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        shareRow.addView(row)
        // Storing the whole shareRow rather than the inner row means the inset padding lands below
        // the buttons.
        actionRow = shareRow
        row.addActionButton(AppDrawables.icSaveLocal, "保存本地") { onSaveClicked(lp, image) }
        content.addView(shareRow)
        return content
    }

    override fun onStart() {
        super.onStart()
        // Allows a tap outside the sheet to close it.
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (parentFragment as? ShareOptionsDialog)?.dismiss()
    }

    /**
     * 将生成好的分享图保存到手机相册。
     */
    private fun onSaveClicked(lp: ShareDialog2Lp, image: ImageView) {
        // A null loading value means no loading indicator is shown or cleared.
        val loading = BaseActivity.config().loading
        val errorHandler = exceptionHandler
        viewLifecycleScope.launch(Dispatchers.background()) {
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                // The image is downloaded again from its URL; only the Android 10+ path writes
                // this file, and older versions save the preview bitmap instead.
                val file = WxShareHelper.downloadImageFile(lp.shareInfo.shareImageUrl)
                saveToMediaStore(file, image)
                withContext(Dispatchers.main()) {
                    ToastUtil.show(UiFactory.normalToastText("已保存到手机相册"))
                    dismiss()
                }
                // Runs only after a successful save and dismissal; any thrown error skips the
                // report.
                ClickReporter.shareDialogClick(lp.lp, 6)
            } catch (e: Exception) {
                // If the coroutine was cancelled, this rethrows, so cancellation is not passed to
                // the error handler.
                ensureActive()
                errorHandler.invoke(e)
            } finally {
                // Runs on success, failure and cancellation alike, so the loading indicator is
                // always cleared once it was shown.
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }

    /**
     * 把图片存到系统图库。Android 10+ 走 MediaStore Scoped Storage,低版本走
     * MediaStore.Images.Media.insertImage。
     */
    private fun saveToMediaStore(file: File, image: ImageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = requireContext().contentResolver
            val values = ContentValues().apply {
                // The millisecond timestamp keeps repeated saves from sharing a file name.
                put(MediaStore.Images.Media.DISPLAY_NAME, "sampleradio_share_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            // A failed insert throws, which onSaveClicked routes to its error handler.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("Image could not be inserted into the gallery")
            // A null output stream writes nothing and raises no error.
            resolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
            }
        } else {
            val resolver = requireContext().contentResolver
            val bitmap = image.drawable?.toBitmapOrNull()
            // If the preview has not loaded yet, there is no bitmap and the save fails with an error.
            if (bitmap != null) {
                // insertImage returns null when the insert fails, which is turned into an
                // exception here.
                MediaStore.Images.Media.insertImage(
                    resolver,
                    bitmap,
                    "sampleradio_share_${System.currentTimeMillis()}.jpg",
                    "sampleradio share",
                ) ?: throw IllegalStateException("Image could not be inserted into the gallery")
            } else {
                throw IllegalStateException("Preview image is not loaded")
            }
        }
    }

}
