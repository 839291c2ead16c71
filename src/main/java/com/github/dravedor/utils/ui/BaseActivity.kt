package com.github.dravedor.utils.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.lifecycle.fragment.CoroutineContextProvider
import app.lifecycle.fragment.HostContext
import app.lifecycle.fragment.ToastUtil
import com.github.dravedor.utils.ext.LaunchParams
import kotlinx.coroutines.launch
import utils.ErrorInfo

/**
 * Base of the app's activities.
 *
 * On create it applies [Config.edgeToEdge] and calls [initView]; while started it shows what the
 * pages send through [EventViewModel]: loading overlays, toasts and navigation.
 */
abstract class BaseActivity : AppCompatActivity(), HostContext {

    /**
     * @property fullscreen pages draw under the system bars (root layouts do not fit system windows)
     * @property edgeToEdge applied to every activity on create
     * @property loading the default loading overlay, or null for none
     * @property showError shows an error the app caught
     * @property reportUncaught reports an error nothing caught
     */
    class Config(
        val fullscreen: Boolean,
        val edgeToEdge: (BaseActivity) -> Unit,
        val loading: CoroutineContextProvider?,
        val showError: (BaseActivity, ErrorInfo) -> Unit,
        val reportUncaught: (BaseActivity, Throwable) -> Unit,
    )

    companion object {
        private var config: Config? = null

        /** The open activities, oldest first. */
        val activityStack = ArrayList<BaseActivity>()

        private val stackTracker = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (activity is BaseActivity) activityStack.add(activity)
            }
            override fun onActivityDestroyed(activity: Activity) {
                activityStack.remove(activity)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }

        /** Called once by ThemeProvider.setup. */
        fun install(app: Application, config: Config) {
            this.config = config
            app.registerActivityLifecycleCallbacks(stackTracker)
        }

        fun config(): Config = config!!

        fun allActivities(): List<BaseActivity> = activityStack.toList()

        /** The newest open activity; throws when none is open. */
        fun currentActivity(): BaseActivity = activityStack.last()

        /** Shows [e] in the newest activity through [Config.showError]. */
        fun showError(e: Throwable) {
            val act = activityStack.lastOrNull() ?: return
            act.runOnUiThread { config().showError(act, ErrorInfo(e)) }
        }

        /** Hands [e] to [Config.reportUncaught] with the newest activity. */
        fun reportUncaught(e: Throwable) {
            val act = activityStack.lastOrNull() ?: return
            config().reportUncaught(act, e)
        }
    }

    override val hostContext: Context get() = this

    private var loadingSession: CoroutineContextProvider.OverlaySession? = null

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config().edgeToEdge(this)
        initView()
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { EventViewModel.loadingFlow.collect { showLoading(it as? CoroutineContextProvider) } }
                launch { EventViewModel.toastFlow.collect { (it as? ToastUtil)?.show(this@BaseActivity) } }
                launch { EventViewModel.navigationFlow.collect { (it as? LaunchParams)?.let(::showLp) } }
            }
        }
    }

    /** A provider shows its overlay; null hides the one shown. */
    private fun showLoading(provider: CoroutineContextProvider?) {
        loadingSession?.dismiss(this)
        loadingSession = provider?.createSession(this)
    }

    /** Hides the loading overlay shown. */
    fun hideLoading() = showLoading(null)

    /** Opens the page of [lp] in this activity, or starts its activity. */
    fun showLp(lp: LaunchParams) = ActivityHost(this).peNavigate(lp)

    override fun onStop() {
        showLoading(null)
        super.onStop()
    }
}
