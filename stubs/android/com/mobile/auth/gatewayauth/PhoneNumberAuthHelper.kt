// Stand-in for Aliyun's number authentication SDK (one-tap carrier login, com.mobile.auth.gatewayauth), which no
// registry serves. There is no carrier gateway here: every token request fails through the listener with the SDK's
// "mobile network not enabled" code, so the app takes its own fallback (phone number and SMS code).
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener?) {

    private var sdkInfo: String? = null
    private var useDayLight = false
    private var userControlsCancel = false
    private var uiConfig: AuthUIConfig? = null
    private val registerViews = mutableMapOf<String, AuthRegisterViewConfig>()

    fun setAuthSDKInfo(info: String) {
        sdkInfo = info
    }

    fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener?) {
        listener?.let { post { it.onTokenFailed("", failure()) } }
    }

    fun setAuthPageUseDayLight(dayLight: Boolean) {
        useDayLight = dayLight
    }

    fun userControlAuthPageCancel() {
        userControlsCancel = true
    }

    // No auth page is ever shown, so there is none to close.
    fun quitLoginPage() {}

    fun setAuthUIConfig(config: AuthUIConfig) {
        uiConfig = config
    }

    fun getLoginToken(context: Context, timeout: Int) {
        val target = listener ?: return
        post { target.onTokenFailed(failure()) }
    }

    fun addAuthRegistViewConfig(id: String, config: AuthRegisterViewConfig) {
        registerViews[id] = config
    }

    fun removeAuthRegisterViewConfig() {
        registerViews.clear()
    }

    fun removeAuthRegisterXmlConfig() {}

    private fun failure() = JSONObject().put("code", CODE_ERROR_NO_MOBILE_NETWORK_FAIL).put("msg", "移动网络未开启").toString()

    // Like the SDK, results arrive later, not inside the call that asked for them.
    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    companion object {
        private const val CODE_ERROR_NO_MOBILE_NETWORK_FAIL = "600008"
        private var instance: PhoneNumberAuthHelper? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            instance?.apply { this.listener = listener } ?: PhoneNumberAuthHelper(listener).also { instance = it }
    }
}

interface TokenResultListener {
    fun onTokenSuccess(ret: String?)
    fun onTokenFailed(ret: String?)
}

interface PreLoginResultListener {
    fun onTokenFailed(vendor: String, ret: String)
}
