/*
 * Sends share requests to WeChat, either as a webpage link or as the full image, each carrying a
 * JPEG thumbnail kept within 32 KB. The SDK handle is built lazily on first access to api, which
 * also registers the app and a receiver that registers it again when the refresh broadcast
 * arrives. shareToWeChat checks that WeChat is installed, then, in a coroutine tied to the current
 * activity, loads images through Glide on the IO dispatcher, builds the message and sends it.
 * Thumbnails pass through decodeSampled, scaleBitmap and compressJpeg, and fall back to a white
 * JPEG from blankBytes.
 */
package app.deviceid

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color

import androidx.core.content.ContextCompat

import app.lifecycle.fragment.application as app
import app.lifecycle.fragment.ioDispatcher
import app.lifecycle.fragment.launchInScope
import app.lifecycle.fragment.ToastUtil

import app.ui.UiFactory.normalToastText

import com.bumptech.glide.Glide
import com.cynolin.laifufm.util.ShareInfo
import com.github.dravedor.utils.ui.BaseActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.withContext

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.max
import kotlin.math.min

object WxShareHelper {

    private const val APP_ID = "YOUR_WECHAT_APP_ID"
    /**
     * lazy makes SDK creation and receiver registration happen once, on the first read of api.
     */
    private val apiLazy = lazy { createApi() }

    val api: IWXAPI
        get() = apiLazy.value

    private fun createApi(): IWXAPI {
        val wxApi = WXAPIFactory.createWXAPI(app, APP_ID, false).apply {
            registerApp(APP_ID)
        }
        // Exported so that the broadcast, which comes from another app, can reach the receiver.
        ContextCompat.registerReceiver(
            app,
            RegisterReceiver(),
            IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
            ContextCompat.RECEIVER_EXPORTED
        )
        return wxApi
    }

    /**
     * Reading api here creates the SDK handle if it does not exist yet, then registers APP_ID
     * again.
     */
    class RegisterReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            api.registerApp(APP_ID)
        }
    }

    fun shareToWeChat(
        item: ShareInfo,
        forceImage: Boolean,
        scene: Int = SendMessageToWX.Req.WXSceneSession,
    ) {
        // Checked before any coroutine starts, so nothing is downloaded when sharing cannot
        // happen.
        if (!api.isWXAppInstalled) {
            ToastUtil.show(normalToastText("未安装微信"))
            return
        }

        BaseActivity.currentActivity().launchInScope {
            // With forceImage the full image bytes from shareImageUrl are sent; otherwise only
            // shareUrl goes out as a webpage link. The thumbnail is loaded in both cases.
            val imageFile = if (forceImage) downloadImageFile(item.shareImageUrl) else null
            val mediaObject = if (forceImage) {
                WXImageObject(imageFile!!.readBytes())
            } else {
                WXWebpageObject(item.shareUrl)
            }
            val message = WXMediaMessage(mediaObject).apply {
                title = item.title
                description = item.description
                thumbData = loadImageBytes(item.imageThumbnailUrl).compressToLimit()
            }
            val request = SendMessageToWX.Req().apply {
                // The current time in milliseconds serves as the request's transaction id.
                transaction = System.currentTimeMillis().toString()
                this.message = message
                this.scene = scene
            }
            api.sendReq(request)
        }
    }

    fun shareToTimeline(item: ShareInfo, forceImage: Boolean) {
        shareToWeChat(item, forceImage, SendMessageToWX.Req.WXSceneTimeline)
    }

    /**
     * Glide's blocking get() runs on the IO dispatcher, and any exception it throws reaches the
     * caller.
     */
    suspend fun downloadImageFile(url: String): File =
        withContext(ioDispatcher()) {
            Glide.with(BaseActivity.currentActivity())
                .asFile()
                .load(url)
                .submit()
                .get()
        }

    // Inline data URIs are decoded from Base64, anything else is downloaded
    @OptIn(ExperimentalEncodingApi::class)
    private suspend fun loadImageBytes(url: String): ByteArray =
        if (url.startsWith("data:image")) {
            // Everything after the first comma is treated as the Base64 payload.
            Base64.decode(url.substringAfter(","))
        } else {
            downloadImageFile(url).readBytes()
        }

    // Shrinks size and JPEG quality step by step until the thumbnail fits in 32 KB
    private fun ByteArray.compressToLimit(): ByteArray {
        // Empty or undecodable input gives the white placeholder, so thumbData is always set.
        if (isEmpty()) return blankBytes()
        var bitmap = decodeSampled(400) ?: return blankBytes()
        return try {
            // The starting edge is capped at 240, so a 400×300 bitmap starts at 240 and a 100×80
            // one at 100.
            var maxSize = min(240, maxOf(bitmap.width, bitmap.height))
            // From 240 the edges tried are 240, 180, 135, 101 and 75; the next value, 56, ends the
            // loop.
            while (maxSize >= 64) {
                val scaled = bitmap.scaleBitmap(maxSize)
                // scaleBitmap returns the same instance when the bitmap is already small enough,
                // and only a new bitmap lets the old one be recycled.
                if (scaled !== bitmap) {
                    bitmap.recycle()
                    bitmap = scaled
                }
                var quality = 88
                // Nine qualities are tried for each size: 88, 80, down to 24.
                while (quality >= 20) {
                    val bytes = bitmap.compressJpeg(quality)
                    if (bytes.size <= 32 * 1024) {
                        return bytes
                    }
                    quality -= 8
                }
                maxSize = maxSize * 3 / 4
            }
            // One last try at quality 20 on the smallest bitmap reached; if it is still too large,
            // the placeholder is used.
            bitmap.compressJpeg(20).takeIf { bytes ->
                bytes.size <= 32 * 1024
            } ?: blankBytes()
        } finally {
            // Releases whichever bitmap is current, including after the early return inside the
            // loop.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    private fun ByteArray.decodeSampled(maxEdge: Int): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(this, 0, size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null
        }
        // Picks the smallest power of two that brings the longer edge to maxEdge or below. For
        // 1600 px: 1600/2 is 800 and 1600/4 is 400, so the sample size is 4.
        options.inSampleSize = generateSequence(1) { it * 2 }.first { sampleSize ->
            maxOf(options.outWidth, options.outHeight) / sampleSize <= maxEdge
        }
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(this, 0, this.size, options)
    }

    private fun Bitmap.scaleBitmap(maxEdge: Int): Bitmap {
        val sourceWidth = width
        val sourceHeight = height
        val currentMax = maxOf(sourceWidth, sourceHeight)
        if (currentMax <= maxEdge) return this

        // For 400×300 with maxEdge 240 the scale is 0.6, which gives 240×180. max(1, …) stops a
        // very thin side from rounding to zero.
        val scale = maxEdge.toFloat() / currentMax
        return Bitmap.createScaledBitmap(
            this,
            max(1, (sourceWidth * scale).toInt()),
            max(1, (sourceHeight * scale).toInt()),
            true
        )
    }

    private fun Bitmap.compressJpeg(quality: Int): ByteArray =
        ByteArrayOutputStream().use { outputStream ->
            compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            outputStream.toByteArray()
        }

    private fun blankBytes(): ByteArray {
        // A 32×32 white RGB_565 bitmap at quality 70 gives a small valid JPEG for use when no
        // thumbnail can be built.
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.WHITE)
        val bytes = bitmap.compressJpeg(70)
        bitmap.recycle()
        return bytes
    }
}
