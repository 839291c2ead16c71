/*
 * Shows a bottom sheet where the user can rotate an image and crop it to a fixed square, then
 * passes the cropped Bitmap to whoever collects the companion's shared flow. Callers set
 * pendingImageUri before showing the dialog. onViewCreated reads and clears it, builds a Compose
 * button row above a CropImageView, and keeps that view in cropView for the buttons. Confirm emits
 * the bitmap and dismisses the dialog. Every dismissal, whether from cancel or confirm, then emits
 * null through onDismiss.
 */
package app.deviceid

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.ToastUtil
import app.ui.UiFactory
import com.canhub.cropper.CropImageView
import com.github.dravedor.utils.ui.BaseBottomSheetDialog
import com.github.dravedor.utils.ui.createLinearLayout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class CropImageDialog() : BaseBottomSheetDialog() {
    /**
     * Companion state is static, so every instance of the dialog shares it. With no replay, values
     * emitted while nothing is collecting are not delivered to later collectors.
     */
    companion object {
        /** 待裁剪的图片 URI（调用方设置，CropImageDialog 消费） */
        var pendingImageUri: Uri? = null

        /** 裁剪结果通过 Flow 传递，对话框关闭时发送 null */
        val cropResultFlow = MutableSharedFlow<Bitmap?>(
            replay = 0,
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    }

    /**
     * This stays null until onViewCreated runs, so the rotate and confirm handlers use safe calls.
     */
    private var cropView: CropImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return createLinearLayout(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val container = view as LinearLayout

        container.addView(ComposeView(container.context).apply {
            setContent {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 左侧：取消
                    IconButton(onClick = { dismiss() }) {
                        Text("取消")
                    }

                    // 操作按钮行
                    Row {

                        IconButton(onClick = {
                            cropView?.rotateImage(90)
                        }) {
                            Text("旋转")
                        }

                        // getCroppedImage may throw or return null while the image is still
                        // loading. In both cases a toast is shown and the dialog stays open.
                        IconButton(onClick = {
                            val bitmap = runCatching { cropView?.getCroppedImage() }.getOrNull()
                            if (bitmap == null) {
                                ToastUtil.show(UiFactory.normalToastText("图片还在加载，请稍后再试"))
                                return@IconButton
                            }
                            cropResultFlow.tryEmit(bitmap)
                            dismiss()
                        }) {
                            Text("确定")
                        }
                    }
                }
            }
        })

        // 固定 500dp 高的裁剪区域
        val phase: Context = container.context
        val cropImageView = CropImageView(phase).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(500)
            )
        }
        // 取走调用方设置的 URI，只使用一次
        cropImageView.setImageUriAsync(pendingImageUri)
        // Clearing the URI here means a later onViewCreated, or another dialog shown without
        // setting a URI, passes null instead of reusing the old URI.
        pendingImageUri = null
        // 强制 1:1 比例
        cropImageView.setAspectRatio(1, 1)
        // The fixed ratio stops the user from dragging the crop window out of a 1:1 shape.
        cropImageView.setFixedAspectRatio(true)
        container.addView(cropImageView)
        cropView = cropImageView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This also runs after confirm, so the confirm path emits the bitmap first and then null.
        cropResultFlow.tryEmit(null)
    }
}
