/*
 * Runs one-tap phone-number login through the gateway auth SDK. initSdk creates the auth helper,
 * fetches an access token from the server and preloads the auth page. requestStart waits for that
 * setup, configures and opens the page, and starts a collector on stateFlow. TokenCallback turns a
 * success result into a token on stateFlow; the collector verifies it with the server, logs the
 * user in, and routes through onLoginSuccess. SDK failures and the back button go through release,
 * which closes the page and cancels the start and collector jobs. All state is shared through this
 * singleton's job fields and the lateinit auth.
 */
package app.login

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.deviceid.BuglyReporter
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.tintWithAttr
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.launchContext
import app.ui.AppLogger
import app.ui.RiveOverlayProvider
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.login.LoginPhoneLp
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.ui.web.LinkTarget
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.exceptionHandler
import com.github.dravedor.utils.ui.EventFlowHost
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.Navigator
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object LoginSdkManager : EventFlowHost {

    private val TAG = LoginSdkManager::class.simpleName
    private var phoneNumber = ""

    /**
     * Assigned only inside initJob, while holding the mutex. requestStart and release check
     * isInitialized before using it; buildAuthUi is reached only from the branch where it is set.
     */
    private lateinit var auth: PhoneNumberAuthHelper

    /**
     * Makes each init body run to the end before another one can create a new helper.
     */
    private val mutex = Mutex()

    /**
     * Carries carrier tokens from TokenCallback to the collector in fallbackJob. With 500 extra
     * slots and DROP_OLDEST, emitters never suspend; past 500 pending tokens the oldest are
     * discarded. There is no replay, so a collector started later does not see earlier tokens.
     */
    val stateFlow: MutableSharedFlow<String> =
        MutableSharedFlow(extraBufferCapacity = 500, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Holds the SDK setup job. It is replaced by a new launch whenever it is no longer active.
     */
    private var initJob: Job? = null
    /**
     * A 1300 ms window that sets this field back to null when it ends.
     */
    private var delayJob: Job? = null
    /**
     * The current page-opening attempt. It is cleared only by release.
     */
    private var startJob: Job? = null
    /**
     * The token collector. collect on a SharedFlow never ends by itself, so only release stops it.
     */
    private var fallbackJob: Job? = null

    // ==================== 对外 API ====================

    /**
     * 设置手机号（幂等）
     */
    fun setPhoneNumber(phone: String) {
        phoneNumber = phone
    }

    /**
     * 请求启动 SDK 登录（完整流程）
     */
    fun requestStart(ctx: Context) {
        BuglyReporter.logDiag(
            "LoginSdk/requestStart",
            "startJobActive=${startJob?.isActive == true}"
        )
        // Called on every start so a finished or failed setup is run again. While initJob is still
        // running, this only opens a delay window.
        initSdk()
        // A second tap while the page is still opening returns here, so the page is not opened
        // twice.
        if (startJob?.isActive == true) {
            return
        }
        // Captured before launch so the coroutine uses the loading config and error handler
        // current at call time.
        val loading = BaseActivity.config().loading
        val onFailure = exceptionHandler
        startJob = scope.launch(launchContext()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                // 等待 SDK 初始化完成（包含 1300ms delay），最多等 6.5s，超时则继续请求
                try {
                    // Example: if the token request takes 8 s, the wait gives up at 6.5 s and
                    // continues. auth may already be set by then, because it is assigned before
                    // the network call. The page can then be configured before setAuthSDKInfo has
                    // run.
                    withTimeout(6500) {
                        initJob?.join()
                        // delayJob nulls itself after 1300 ms, so a start more than 1300 ms after
                        // initSdk skips this join.
                        delayJob?.join()
                    }
                } catch (_: TimeoutCancellationException) {
                    AppLogger.logInfo(TAG, "requestStart: login sdk init timeout, continue request")
                }

                AppLogger.logInfo(TAG, "requestStart: startSceneWithTemplateId")
                // The helper was never created, for example because init threw before the
                // assignment. The user is sent to the phone-number login page instead.
                if (!::auth.isInitialized) {
                    AppLogger.logInfo(TAG, "requestStart: auth not initialized, fallback phone login")
                    BuglyReporter.logDiag("LoginSdk/requestStart_fallback_phone", "reason=auth_not_initialized")
                    // runCatching turns a failure to get an activity into no navigation rather
                    // than a crash.
                    runCatching { BaseActivity.currentActivity() }.getOrNull()?.let { activity ->
                        activity.runOnUiThread {
                            Navigator.navigate(activity, LoginPhoneLp.instance)
                        }
                    }
                } else {
                    // Closes any page left open by an earlier attempt before new UI settings are
                    // applied.
                    auth.quitLoginPage()
                    val builder = AuthUIConfig.Builder()
                    buildAuthUi(builder, ctx)
                    auth.setAuthUIConfig(builder.create())
                    // Returns nothing useful here; the outcome arrives later in
                    // TokenCallback.onTokenSuccess or onTokenFailed.
                    auth.getLoginToken(ctx, 4000)
                }
            } catch (e: Exception) {
                // Rethrows when the job itself was cancelled, so release does not surface as a
                // reported error.
                ensureActive()
                onFailure(e)
            } finally {
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
        // One collector serves all attempts until release nulls this field.
        if (fallbackJob != null) {
            return
        }
        val onCollectFailure = exceptionHandler
        fallbackJob = scope.launch(launchContext()) {
            try {
                // 收集授权 token 并向服务端校验
                stateFlow.collect { token ->
                    BuglyReporter.logDiag("LoginSdk/verifySuccess_received", "tokenLen=${token.length}")
                    // Shows an overlay during server verification; it is cleared on both success
                    // and failure.
                    EventViewModel.loadingFlow.emit(RiveOverlayProvider())
                    val result = runCatching {
                        SmsAuthApi.verifyAliToken(token) as UserProfile.UserInfo
                    }
                    EventViewModel.loadingFlow.emit(null)
                    result.onFailure(exceptionHandler)
                    // The error was already passed to exceptionHandler. This token is skipped and
                    // collection continues with the next one.
                    if (result.isFailure) {
                        return@collect
                    }
                    val userInfo = result.getOrThrow()
                    // Read before UserProfile.login changes the state, so the log can tell a first
                    // login apart.
                    val wasLogin = UserProfile.isLogin
                    BuglyReporter.logDiag(
                        "LoginSdk/verifyAliAccessToken_success",
                        "userId=${userInfo.userId}, guideFinished=${userInfo.guideFinished}, wasLogin=${wasLogin}")
                    val login = UserProfile.login { userInfo }
                    BuglyReporter.logDiag(
                        "LoginSdk/userProfile_login_done",
                        "userId=${login.userId}, guideFinished=${login.guideFinished}, firstLogin=${!wasLogin}")
                    // Routes with the profile returned by UserProfile.login, not the raw server
                    // reply.
                    onLoginSuccess(login)
                }
            } catch (e: Exception) {
                // Cancellation from release inside onLoginSuccess is rethrown here instead of
                // being reported.
                ensureActive()
                onCollectFailure(e)
            }
        }
    }

    fun initSdk() {
        BuglyReporter.logDiag(
            "LoginSdk/initSdk_enter",
            "initJobActive=${initJob?.isActive == true}, delayJobActive=${delayJob?.isActive == true}",
            throttleKey = "LoginSdk/initSdk_enter",
            windowMillis = 10_000L
        )
        // Only one window at a time. Example: calls 500 ms apart share a window that ends 1300 ms
        // after the first call, and a later call opens a new one.
        if (delayJob == null) {
            delayJob = scope.launch {
                delay(1300)
                delayJob = null
            }
        }
        // A completed or failed initJob does not block; the next call repeats the whole setup with
        // a fresh helper and token.
        if (initJob?.isActive == true) {
            BuglyReporter.logDiag("LoginSdk/initSdk_skip", "reason=initJobActive")
            return
        }
        val onFailure = exceptionHandler
        initJob = scope.launch(launchContext()) {
            try {
                mutex.withLock {
                    // The helper is bound to the current activity and reports to a new
                    // TokenCallback.
                    val instance =
                        PhoneNumberAuthHelper.getInstance(BaseActivity.currentActivity(), TokenCallback())
                    auth = instance
                    // The server request runs on the IO dispatcher while the mutex stays held.
                    val token = withContext(Dispatchers.IO) {
                        SmsAuthApi.getAliAccessToken()
                    }
                    BuglyReporter.logDiag(
                        "LoginSdk/initSdk_accessToken_ready",
                        "accessTokenLen=${token.length}"
                    )
                    auth.setAuthSDKInfo(token)
                    delay(300)
                    // The null listener means the outcome of the preload is not observed here.
                    auth.accelerateLoginPage(4000, null)
                    auth.setAuthPageUseDayLight(true)
                    // The page is closed from this code through quitLoginPage, in release and at
                    // the start of each attempt.
                    auth.userControlAuthPageCancel()
                }
            } catch (e: Exception) {
                ensureActive()
                onFailure(e)
            }
        }
    }

    // ==================== 阿里云回调 ====================

    class TokenCallback : TokenResultListener {
        override fun onTokenSuccess(s: String?) {
            runCatching {
                // runCatching is inline, so this return leaves onTokenSuccess; a null result is
                // ignored.
                if (s == null) return
                val jsonObject = BitmapSaver.gson().fromJson<JsonObject>(
                    s,
                    object : TypeToken<JsonObject>() {}.type
                )
                val code = jsonObject.get("code")?.asString
                AppLogger.logInfo(TAG, "code:$code")
                // Only this code forwards a token; any other code is only logged.
                if (code == "600000") {
                    val token = jsonObject.get("token")?.asString
                    if (!token.isNullOrEmpty()) {
                        stateFlow.emitSafely(token)
                    } else {
                        AppLogger.logInfo(TAG, "onTokenSuccess: token is null or empty")
                    }
                }
            }.onFailure { e ->
                AppLogger.logInfo(TAG, "onTokenSuccess: getTokenFail: ${e.message}")
            }
        }

        override fun onTokenFailed(s: String?) {
            // Any parse failure gives a null code, which is used only in the log line.
            val code = runCatching {
                val jsonObject = s?.let {
                    BitmapSaver.gson().fromJson<JsonObject>(
                        it,
                        object : TypeToken<JsonObject>() {}.type
                    )
                }
                jsonObject?.get("code")?.asString
            }.getOrNull()
            AppLogger.logInfo(TAG, "onTokenFailed: code: $code")
            // Cancels the collector and start job first, so the next requestStart launches a fresh
            // collector.
            release()
            runCatching { BaseActivity.currentActivity() }.getOrNull()?.let { activity ->
                activity.runOnUiThread {
                    Navigator.navigate(activity, LoginPhoneLp.instance)
                }
            }

        }
    }

    // ==================== 内部流程 ====================

    fun release() {
        // Can be called repeatedly. It leaves initJob, delayJob and auth as they are, so the
        // helper stays assigned.
        if (::auth.isInitialized) auth.quitLoginPage()
        fallbackJob?.cancel()
        // Nulling the field lets the next requestStart pass the fallbackJob check and collect
        // again.
        fallbackJob = null
        startJob?.cancel()
        startJob = null
    }

    fun onLoginSuccess(user: UserProfile.UserInfo) {
        // Every other activity is finished now. The current one stays alive as the launch context
        // and is finished after the new screen starts.
        val activity = BaseActivity.currentActivity()
        BaseActivity.allActivities().filter { it !== activity }.forEach { it.finish() }

        // guideFinished chooses between HomeAct and OnboardingAct.
        if (user.guideFinished) {
            BuglyReporter.logDiag(
                "LoginSdk/doAfterLogin_route",
                "target=HomeAct,userId=${user.userId}"
            )
            ActivityUtils.startActivity(activity, HomeAct::class, null, null)
        } else {
            BuglyReporter.logDiag(
                "LoginSdk/doAfterLogin_route",
                "target=OnboardingAct,userId=${user.userId},firstLoginLikely=true"
            )
            ActivityUtils.startActivity(activity, OnboardingAct::class, null, null)
        }
        activity.finish()

        // Runs inside fallbackJob's collect block, so this cancels the collector that called it;
        // the catch rethrows that cancellation.
        release()
    }
    // ==================== 构建授权 UI ====================

    private fun buildAuthUi(builder: AuthUIConfig.Builder, context: Context) {
        // Removes views registered by earlier attempts, so repeated starts do not stack overlays.
        auth.removeAuthRegisterViewConfig()
        auth.removeAuthRegisterXmlConfig()

        builder.setSwitchAccHidden(true)
        // A new view id on each build registers the overlay from createOverlayView.
        auth.addAuthRegistViewConfig(
            android.view.View.generateViewId().toString(),
            AuthRegisterViewConfig.Builder()
                .setView(createOverlayView(context, 30))
                .setRootViewId(0)
                .build()
        )
        builder.setNavColor(0)
        builder.setNavText("")
        builder.setLightColor(true)
        builder.setBottomNavColor(Color.WHITE)

        builder.setProtocolAction("com.fusion.auth")
        builder.setPackageName(context.packageName)

        builder.setNumFieldOffsetY_B(290)
        builder.setNumberFieldOffsetX(0)
        builder.setLogBtnText("一键登录")
        builder.setLogBtnTextColor(Color.WHITE)
        builder.setLogBtnTextSizeDp(16)
        // The button background uses the accent color with a 32 dp corner radius.
        val loginBtnBg = GradientDrawable()
        loginBtnBg.setColor(resolveColor(context, AppColors.accentColor))
        loginBtnBg.cornerRadius = asFloat(dpToPx(32))
        builder.setLogBtnBackgroundDrawable(loginBtnBg)
        builder.setLogBtnWidth(310)
        builder.setLogBtnHeight(48)
        builder.setLogBtnOffsetY_B(210)

        builder.setPrivacyOperatorIndex(2)
        builder.setAppPrivacyOne(
            context.getString(AppResources.privacyTermsLabel),
            LinkTarget.TERMS.url
        )
        builder.setAppPrivacyTwo(context.getString(AppResources.privacyPolicyLabel), LinkTarget.POLICY.url)
        builder.setPrivacyConectTexts(
            arrayOf(
                "、",
                context.getString(AppResources.privacyConnectText)
            )
        )
        builder.setPrivacyBefore(context.getString(AppResources.privacyPrefix))
        builder.setVendorPrivacyPrefix("")
        builder.setVendorPrivacySuffix("")
        builder.setAppPrivacyColor(
            context.getColor(AppColors.linkColor),
            context.getColor(AppColors.textColor)
        )
        builder.setPrivacyTextSizeDp(12)

        builder.setCheckedImgDrawable(context.getDrawable(AppDrawables.checkedImg))
        builder.setUncheckedImgDrawable(context.getDrawable(AppDrawables.uncheckedImg))
        builder.setCheckboxHidden(false)
        // The privacy checkbox starts unticked on every page build.
        builder.setPrivacyState(false)
        builder.setCheckBoxWidth(20)
        builder.setCheckBoxHeight(20)
        builder.setPrivacyOffsetY_B(50)

        builder.setSloganHidden(true)
        builder.setPrivacyAlertIsNeedShow(true)
        builder.setPrivacyAlertIsNeedAutoLogin(true)
        builder.setPrivacyAlertCornerRadiusArray(intArrayOf(16, 16, 16, 16))
        builder.setPrivacyAlertTitleTextSize(16)
        builder.setPrivacyAlertTitleColor(context.getColor(AppColors.textColor))
        builder.setPrivacyAlertContentTextSize(14)
        builder.setPrivacyAlertContentAlignment(Gravity.CENTER)
        builder.setPrivacyAlertContentColor(getColorRes(AppColors.textColor))
        builder.setPrivacyAlertContentBaseColor(getColorRes(AppColors.linkColor))
        builder.setPrivacyAlertBtnTextColor(getColorRes(AppColors.accentColor))
        builder.setPrivacyAlertBackgroundColor(getColorRes(AppColors.backgroundColor))

        val alertDrawable = GradientDrawable()
        alertDrawable.setColor(resolveColor(context, AppColors.backgroundColor))
        // A zero radius gives the alert button a square background.
        alertDrawable.cornerRadius = asFloat(dpToPx(0))
        builder.setPrivacyAlertBtnBackgroundImgDrawable(alertDrawable)
        builder.setPrivacyAlertWidth(290)
        builder.setPrivacyAlertHeight(180)
        builder.setPrivacyAlertTitleOffsetY(15)
        builder.setPrivacyAlertContentVerticalMargin(15)
        builder.setPrivacyAlertContentHorizontalMargin(15)
        builder.setPrivacyAlertCloseBtnShow(false)
    }

    /**
     * Builds a full-screen frame with three children: a 48 dp back button at top start, a logo 150
     * dp from the top, and a bottom button. logoOffsetYDp only moves the bottom button; with 30,
     * its bottom margin is 108 + 30 = 138 dp.
     */
    private fun createOverlayView(context: Context, logoOffsetYDp: Int): View {
        return FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColorRes(AppColors.backgroundColor)
            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    dpToPx(48),
                    dpToPx(48)
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                }
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageResource(AppDrawables.backIcon)
                setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
                // Only calls release, so the page closes and the jobs stop without navigating
                // anywhere.
                setOnClickListener { release() }
            })
            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dpToPx(150)
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageResource(AppDrawables.logoImage)
            })
            addView(ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dpToPx(108 + logoOffsetYDp)
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                }
                setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
                setImageResource(AppDrawables.drawable)
                // Reuses an existing GradientDrawable background if there is one, otherwise a new
                // one. mutate keeps the color and radius changes off other users of the same
                // drawable state.
                val drawable = (background as? GradientDrawable) ?: GradientDrawable()
                drawable.mutate()
                drawable.setColor(resolveColor(context, AppColors.backgroundColor))
                drawable.cornerRadius = asFloat(dpToPx(40))
                drawable.tintWithAttr(
                    AppColors.overlayTint
                )
                background = drawable
                // Unlike the back button, this does not call release, so the collector and the
                // page stay as they are when the phone login page opens.
                setOnClickListener {
                    runCatching { BaseActivity.currentActivity() }.getOrNull()?.let { activity ->
                        activity.runOnUiThread {
                            Navigator.navigate(activity, LoginPhoneLp.instance)
                        }
                    }
                }
            })
        }
    }
}
