/*
 * Runs the New Year web page as a fragment and exposes a JavaScript bridge that lets the page
 * close the activity or open the share dialog. Creating the fragment also records that the New
 * Year page was opened and pauses audio playback.
 */
package com.cynolin.laifufm.ui.web

import android.os.Bundle
import android.webkit.JavascriptInterface
import com.cynolin.laifufm.ui.home.side.ShareDialogNewYearLp
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.ShareInfo
import com.github.dravedor.utils.ui.WebFragment
import com.github.dravedor.utils.ui.WebFragment.JsBridgeHolder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import androidx.annotation.Keep
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.BitmapSaver
import app.telrelor.ShareOptionsDialog

class WebFragNewYear : WebFragment() {

    override val jsBridge: JsBridgeHolder = LaifuBridge()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Persists a flag marking that the New Year page has been opened.
        LocalData.updateSaveHint {
            isNewYearOpen = true
        }
        // Playback is paused only if a player instance exists.
        LfExoPlayerManager.getInstance()?.pausePlayback()
    }

    /**
     * Keep stops shrinking tools from removing the bridge methods, since only the page's
     * JavaScript calls them by name.
     */
    @Keep
    inner class LaifuBridge : JsBridgeHolder() {
        override val name: String
            get() = "LaifuBridge"

        @JavascriptInterface
        fun close() {
            // JavascriptInterface methods run on a WebView background thread, so the finish is
            // posted to the UI thread.
            requireActivity().runOnUiThread {
                requireActivity().supportFinishAfterTransition()
            }
        }

        @JavascriptInterface
        fun share(payload: String) {
            // The payload must be a JSON object in which title, desc, image and link are all
            // present as primitive values. A missing key makes the !! throw.
            val p = BitmapSaver.gson().fromJson<Map<String, JsonElement>>(
                payload,
                object : TypeToken<Map<String, JsonElement>>() {}.type
            )
            val title = p["title"]!!.asString
            val desc = p["desc"]!!.asString
            val image = p["image"]!!.asString
            val link = p["link"]!!.asString
            val info = ShareInfo(title, desc, "", image, link, "")

            // The dialog is shown on the UI thread with the tag "web_share".
            requireActivity().runOnUiThread {
                ActivityUtils.createFragment(::ShareOptionsDialog,
                    ShareDialogNewYearLp(info)
                ).show(parentFragmentManager, "web_share")
            }
        }
    }
}
