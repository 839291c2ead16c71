/*
 * Lists the fixed web destinations the app can open, each with a URL and two launch flags.
 * openLink reads the URL, rejects blank ones with a toast, and then shows the page either in the
 * in-app web activity through WebLp or outside it through ClipboardUtils. NEW_YEAR computes its
 * URL on every read from current tip state and NewYearShare.source.
 */
package com.cynolin.laifufm.ui.web

import androidx.core.net.toUri
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import app.lifecycle.fragment.ToastUtil
import app.telrelor.TipsHelper
import app.ui.findNewYearBannerTip
import app.ui.UiFactory
import app.util.ClipboardUtils

/**
 * inApp picks the in-app WebLp path over ClipboardUtils. isNewYear is passed to WebLp to select
 * the New Year fragment.
 */
enum class LinkTarget(
    private val inApp: Boolean = true,
    private val isNewYear: Boolean = false
) {
    POLICY {
        override val url = "https://agreement.app.example/privacy_policy_android.html"
    },
    TERMS {
        override val url = "https://agreement.app.example/user_agreement_android.html"
    },
    CONTACT(inApp = false) {
        override val url = "https://www.baidu.com"
    },
    AGREEMENT {
        override val url = "https://www.baidu.com"
    },
    VOICE_CLONE {
        // Reuses the privacy-policy URL.
        override val url = POLICY.url
    },
    NEW_YEAR(isNewYear = true) {
        // If no New Year banner tip or entrance URL exists, this yields an empty string, which
        // openLink rejects. Otherwise it appends the fr, uid and laifu_app=1 parameters.
        override val url: String
            get() = TipsHelper.tipsMapFlow.value.findNewYearBannerTip()?.entranceUrl?.toUri()?.buildUpon()
                ?.appendQueryParameter(
                    "fr",
                    NewYearShare.source
                )
                ?.appendQueryParameter("uid", UserProfile.uid.toString())
                ?.appendQueryParameter("laifu_app", "1")
                ?.build()?.toString() ?: ""
    };

    abstract val url: String

    fun openLink() {
        // Reads url once, because NEW_YEAR's getter rebuilds the URL on every access.
        val target = url
        if (target.isBlank()) {
            ToastUtil.show(UiFactory.normalToastText("empty link"))
            return
        }
        if (inApp) {
            WebLp(target, isNewYear).launch()
        } else {
            with(ClipboardUtils) { target.openLink(BaseActivity.currentActivity()) }
        }
    }
}
