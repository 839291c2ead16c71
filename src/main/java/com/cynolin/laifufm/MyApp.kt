/*
 * Sets up app-wide services when the process starts. onCreate configures Gson, theme and
 * base-activity settings, passing this class's edge-to-edge, error-toast and uncaught-error
 * methods as callbacks. It then installs logging and the crash handler chain, applies night mode
 * and registers lifecycle observers. It ends with scheduleDeferredInit, which splits the remaining
 * work: a background thread loads a native library and fetches device ids, and a main-thread idle
 * handler starts Bugly. Each deferred step catches its own failure and records the outcome through
 * BuglyReporter.logDiag. ForegroundObserver publishes whether the process is in the foreground
 * through the companion's inForeground field and eventFlow.
 */
package com.cynolin.laifufm

import android.app.Application
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.rive.runtime.kotlin.core.Rive
import app.res.AppColors
import app.res.AppDrawables
import base.AppFonts
import app.res.AppResources
import app.util.CrashHandler
import app.lifecycle.fragment.DarkModeUtils
import app.res.DimenRes
import com.cynolin.laifufm.util.FileLogTree
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import app.lifecycle.fragment.DialogHelper
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.tencent.bugly.crashreport.CrashReport
import app.ui.BackgroundMusicVolumeMonitor
import app.ui.DevToolsOverlay
import app.ui.HostRouter
import app.ui.NetworkMonitor
import app.ui.RiveOverlayProvider
import app.ui.UiFactory
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import timber.log.Timber
import app.deviceid.BuglyReporter
import app.deviceid.CrashReportConfig
import app.deviceid.DeviceIdFetcher
import app.theme.ThemeProvider
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.Dispatchers
import utils.ErrorInfo
import androidx.core.view.WindowCompat
import app.lifecycle.fragment.applyWindowInsets
import app.lifecycle.fragment.setLightBars
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

open class MyApp : Application() {
    /**
     * Registered on ProcessLifecycleOwner, so it follows the whole app's visibility rather than
     * that of a single activity.
     */
    class ForegroundObserver : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            eventFlow.tryEmit(true)
            inForeground = true
        }

        override fun onStop(owner: LifecycleOwner) {
            eventFlow.tryEmit(false)
            inForeground = false
        }
    }

    companion object {
        /**
         * Holds the latest state for readers that start after an emit, because eventFlow replays
         * nothing.
         */
        var inForeground: Boolean = false

        /**
         * No replay, one extra buffer slot and DROP_OLDEST mean tryEmit always succeeds without
         * suspending. Values emitted with no collector are lost, and a slow collector sees only
         * the newest value.
         */
        val eventFlow: MutableSharedFlow<Boolean> = MutableSharedFlow(0, 1, BufferOverflow.DROP_OLDEST)
    }

    override fun onCreate() {
        super.onCreate()
        NetworkMonitor.install(this)
        // Maps camelCase fields to snake_case JSON keys, so a field userId is read and written as
        // user_id.
        val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
        BitmapSaver.setGson(gson)
        val sizes = ThemeProvider.ThemeSizes(
            AppColors.colorBackground,
            AppColors.colorBackground,
            DimenRes.titleTextSize,
            DimenRes.titleTextSize,
            AppDrawables.icBack,
            44
        )
        val insets = ThemeProvider.ThemeInsets()
        // The function references are bound to this MyApp instance and are called later by
        // BaseActivity.
        val options = BaseActivity.Config(
            true,
            ::applyEdgeToEdge,
            RiveOverlayProvider(AppResources.riveLoading),
            ::showErrorToast,
            ::reportUncaught
        )
        val colors = ThemeProvider.ThemeConfig(
            AppColors.colorPrimary,
            AppColors.colorSecondary,
            AppColors.colorBackground,
            0,
            0,
            fonts = AppFonts.fontRegular
        )
        ThemeProvider.setup(this, false, colors, options, DialogHelper.DialogStyle(AppColors.colorDialog, 16), HostRouter, sizes, insets)
        Timber.plant(FileLogTree(this))
        // The current default handler must be read before the next line replaces it. In the other
        // order, CrashHandler would be handed itself as the previous handler.
        CrashHandler.setPrevious(Thread.getDefaultUncaughtExceptionHandler())
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
        // Reads the saved theme mode from the flow's current value synchronously, before any
        // activity is created.
        AppCompatDelegate.setDefaultNightMode(LocalData.saveHintFlow.value.themeMode)
        Rive.init(this)
        BackgroundMusicVolumeMonitor.startObserving(this)
        registerActivityLifecycleCallbacks(DevToolsOverlay.lifecycleCallbacks)
        ProcessLifecycleOwner.get().lifecycle.addObserver(ForegroundObserver())
        scheduleDeferredInit()
    }

    fun scheduleDeferredInit() {
        val app = this
        BuglyReporter.logDiag("deferStartupInit/scheduled", "background thread + main idle Bugly")
        // Starts at priority 4, just below Thread.NORM_PRIORITY (5), and is marked daemon so it
        // competes less with startup work on the main thread.
        val deferredInit = Thread({ runDeferredInit(app) }, "MyApp-deferred-init")
        deferredInit.priority = 4
        deferredInit.isDaemon = true
        deferredInit.start()
        // Bugly is set up once the main thread goes idle
        Looper.myQueue().addIdleHandler { initBuglyOnIdle(app) }
    }

    /**
     * Each step is wrapped in runCatching, so a failed library load is logged and fetchDeviceIds
     * still runs afterwards.
     */
    fun runDeferredInit(app: MyApp) {
        runCatching { System.loadLibrary("msaoaidsec") }
            .onSuccess { BuglyReporter.logDiag("deferStartupInit/loadLibrary", "msaoaidsec ok") }
            .onFailure { BuglyReporter.logDiag("deferStartupInit/loadLibrary", "msaoaidsec failed: ${it::class.simpleName} ${it.message}") }
        runCatching { DeviceIdFetcher.fetchDeviceIds() }
            .onSuccess { BuglyReporter.logDiag("deferStartupInit/fetchDeviceIds", "scheduled (async; see AsoReport source for OAID result)") }
            .onFailure { BuglyReporter.logDiag("deferStartupInit/fetchDeviceIds", "invoke failed: ${it::class.simpleName} ${it.message}") }
        BuglyReporter.logDiag("deferStartupInit/backgroundThread", "finished")
    }

    /**
     * Called by the main looper once its queue is idle. Exceptions from initCrashReport are caught
     * and logged here and never reach the main thread.
     */
    fun initBuglyOnIdle(app: MyApp): Boolean {
        runCatching {
            app.initCrashReport()
        }.onSuccess {
            BuglyReporter.logDiag(
                "deferStartupInit/initBugly",
                "ok isUploadProcess=${app.isUploadProcess(app)}"
            )
        }.onFailure { e ->
            BuglyReporter.logDiag("deferStartupInit/initBugly", "failed: ${e::class.simpleName} ${e.message}")
        }
        // Run only once
        return false
    }

    fun initCrashReport() {
        val strategy = CrashReport.UserStrategy(applicationContext)
        strategy.appVersion = "1.2.26"
        strategy.appPackageName = "com.example.app"
        CrashReportConfig.configureStrategy(strategy)
        // Set after configureStrategy, so this process check overrides any upload-process value
        // the config applied.
        strategy.setUploadProcess(isUploadProcess(this))
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false, strategy)
        // Sets the uid only for a logged-in user and clears it with null otherwise. The diag log
        // below prints the uid in both cases.
        BuglyReporter.setUserId(
            if (UserProfile.isLogin) UserProfile.uid.toString() else null
        )
        BuglyReporter.logDiag(
            "deferStartupInit/initCrashReport",
            "done uid=${UserProfile.uid}"
        )
    }

    // True for the main process and its ":"-suffixed sub-processes
    fun isUploadProcess(application: Application): Boolean {
        // For package com.a.b, the process com.a.b gives true and com.a.b:push gives true.
        // com.a.bx gives false because the colon is required, and a null name gives false.
        val processName = readProcessName(Process.myPid())
        val packageName = application.packageName
        return processName == packageName || processName?.startsWith("$packageName:") ?: false
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. Any Throwable while opening or reading returns
     * null.
     */
    fun readProcessName(pid: Int): String? {
        var br: BufferedReader? = null
        var line: String?
        try {
            br = BufferedReader(FileReader("/proc/$pid/cmdline"))
            val originName = br.readLine()
            line = originName
            // A null or empty first line is returned as read, without trimming.
            if(!TextUtils.isEmpty(originName)){
                // Also strips the NUL terminators of cmdline
                line = originName!!.trim { it <= ' ' }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        } finally {
            try {
                // A failed close is only printed and does not change the returned name.
                br?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return line
    }

    fun applyEdgeToEdge(it: BaseActivity) {
        it.enableEdgeToEdge()
        val insets = WindowCompat.getInsetsController(it.window, it.window.decorView)
        // Uses the app context's dark-mode state rather than the activity's. A light theme gives
        // isDarkIcons true, so light bars with dark icons are requested.
        val isDarkTheme = DarkModeUtils.isDarkMode(Dispatchers.appContext())
        val isDarkIcons = !isDarkTheme
        insets.setLightBars(isDarkIcons)
        it.window.decorView.applyWindowInsets(false)
    }

    fun showErrorToast(act: BaseActivity, err: ErrorInfo) {
        // launchWhenStarted holds the toast while the activity is below STARTED, so an error
        // raised in the background shows when the activity returns.
        act.lifecycleScope.launchWhenStarted {
            UiFactory.normalToastText(err.message!!, false).show(act)
        }
    }

    fun reportUncaught(activity: BaseActivity, err: Throwable) {
        // Ignores the activity and goes to the same CrashHandler object that onCreate installs as
        // the default uncaught handler.
        CrashHandler.reportThrowable(err)
    }
}
