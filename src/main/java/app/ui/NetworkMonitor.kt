/*
 * Tracks whether the default network offers validated internet access, and keeps a failure flag
 * that drives a reload banner. install seeds the online state once, then registers a
 * default-network callback. That callback updates the state and raises the failure flag whenever
 * the network becomes unusable, while callers raise and clear the same flag through notifyFailure
 * and notifySuccess. A drop from online to offline also sends a diagnostic report, throttled to
 * one per minute. The online state stays false until install succeeds.
 */
package app.ui

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.deviceid.BuglyReporter
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

object NetworkMonitor {

    /**
     * Holds the latest result of the INTERNET-plus-VALIDATED check, written by install and by the
     * network callbacks.
     */
    private val onlineState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val onlineFlow: StateFlow<Boolean> = onlineState.asStateFlow()

    /** 失败标记：检测到断网或调用方上报失败时置为 true。 */
    private val _networkFailed: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Exposed as the mutable flow itself, so outside code can write it directly as well as through
     * notifyFailure and notifySuccess.
     */
    val networkFailed: MutableStateFlow<Boolean> get() = _networkFailed

    /**
     * Every path in this object sets it to false, so only writers going through failureCleared can
     * make it true. For example, failed=true with cleared=true makes showReload false.
     */
    private val _failureCleared: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val failureCleared: MutableStateFlow<Boolean> get() = _failureCleared

    /** The reload banner: a failure stands that no retry has cleared yet. */
    val showReload: Flow<Boolean> = combine(_networkFailed, _failureCleared) { failed, cleared -> failed && !cleared }

    /** 一次性事件流。 */
    private val _eventFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * With no replay, events emitted while nothing collects are lost. For slow collectors up to
     * four events queue, and overflow drops the oldest, so emitters never suspend.
     */
    val eventFlow: MutableSharedFlow<Unit> get() = _eventFlow

    /**
     * Set only after a ConnectivityManager is found, so a call that bailed out for lack of one can
     * retry. It is set before registration, though, so a failed registration is not retried.
     */
    @Volatile private var installed = false

    @Volatile private var lastReportMillis = 0L

    fun install(app: Application) {
        if (installed) return
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: run {
            Timber.tag("NetworkMonitor").w("install skipped: ConnectivityManager not available")
            return
        }
        installed = true

        onlineState.value = hasActiveValidatedNetwork(cm)
        Timber.tag("NetworkMonitor").i("installed, initial isOnline=${onlineState.value}")
        if (!onlineState.value) {
            // 安装瞬间即离线
            _networkFailed.value = true
            reportDisconnect(cm, "install/initialOffline")
        }

        try {
            // Events follow whichever network is currently the system default, not one fixed
            // network.
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Re-reads the active network rather than trusting the one passed in. It never
                    // touches the failure flags, so coming back online leaves the banner up until
                    // notifySuccess.
                    val online = hasActiveValidatedNetwork(cm)
                    Timber.tag("NetworkMonitor").i("onAvailable -> isOnline=$online")
                    onlineState.value = online
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    val prev = onlineState.value
                    // Judges only this event's capabilities; for example, a captive portal with
                    // INTERNET but no VALIDATED counts as offline.
                    val cur = isValidated(caps)
                    if (cur != prev) {
                        Timber.tag("NetworkMonitor").i("capsChanged -> isOnline=$cur")
                    }
                    onlineState.value = cur
                    if (!cur) {
                        _networkFailed.value = true
                        _failureCleared.value = false
                        // Reports only on a true-to-false transition, so repeated unusable events
                        // while already offline set the flags but send nothing.
                        if (prev) reportDisconnect(cm, "capsChanged/unusable")
                    }
                }

                override fun onLost(network: Network) {
                    val prev = onlineState.value
                    // Losing one network may leave another validated default, so the state is
                    // recomputed rather than forced to false.
                    val online = hasActiveValidatedNetwork(cm)
                    Timber.tag("NetworkMonitor").i("onLost -> isOnline=$online")
                    onlineState.value = online
                    if (!online) {
                        _networkFailed.value = true
                        _failureCleared.value = false
                        if (prev) reportDisconnect(cm, "onLost")
                    }
                }
            })
        } catch (e: Throwable) {
            Timber.tag("NetworkMonitor").e(e, "registerDefaultNetworkCallback failed")
        }
    }

    fun notifyFailure(source: String) {
        Timber.tag("NetworkMonitor").i("notifyFailure from=$source")
        _networkFailed.value = true
        _failureCleared.value = false
    }

    fun notifySuccess(source: String) {
        if (_networkFailed.value) {
            Timber.tag("NetworkMonitor").i("notifySuccess from=$source")
        }
        // Clears both flags every time; the log above fires only when a failure was actually
        // standing.
        _networkFailed.value = false
        _failureCleared.value = false
    }

    /** 收集调试诊断信息。 */
    private fun buildDiagnostics(cm: ConnectivityManager, reason: String): String {
        val sb = StringBuilder()
        sb.append("reason=").append(reason).append('\n')
        sb.append("isOnline=").append(onlineState.value).append('\n')
        sb.append("networkFailed=").append(_networkFailed.value).append('\n')
        // Each section has its own try, so an exception from the active-network lookup is recorded
        // as a line and the all-networks listing still runs.
        try {
            val active = cm.activeNetwork
            sb.append("activeNetwork=").append(active).append('\n')
            if (active != null) {
                val caps = cm.getNetworkCapabilities(active)
                sb.append("activeCaps=").append(caps?.let { describeCapabilities(it) } ?: "null").append('\n')
                val lp = cm.getLinkProperties(active)
                sb.append("activeLink=").append(lp?.interfaceName ?: "null").append('\n')
            }
        } catch (t: Throwable) {
            sb.append("activeError=").append(t::class.simpleName).append(":").append(t.message).append('\n')
        }
        try {
            val allNets = cm.allNetworks
            sb.append("allNetworksCount=").append(allNets.size).append('\n')
            var idx = 0
            for (n in allNets) {
                val caps = cm.getNetworkCapabilities(n)
                sb.append("  [").append(idx++).append("] ").append(n)
                    .append(" caps=").append(caps?.let { describeCapabilities(it) } ?: "null").append('\n')
            }
        } catch (t: Throwable) {
            sb.append("allError=").append(t::class.simpleName).append(":").append(t.message).append('\n')
        }
        return sb.toString()
    }

    /** 当前活动网络是否"已验证可用"。 */
    private fun hasActiveValidatedNetwork(cm: ConnectivityManager): Boolean {
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return isValidated(caps)
    }

    /**
     * Both are required: INTERNET only says the network claims internet access, while VALIDATED
     * means the system's connectivity check passed.
     */
    private fun isValidated(caps: NetworkCapabilities): Boolean =
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /** 把 caps 拆成可读字串，用于诊断信息。 */
    private fun describeCapabilities(caps: NetworkCapabilities): String {
        val transports = mutableListOf<String>()
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports.add("WIFI")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports.add("CELLULAR")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports.add("ETHERNET")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transports.add("VPN")
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) transports.add("BT")
        val caps2 = mutableListOf<String>()
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) caps2.add("INTERNET")
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) caps2.add("VALIDATED")
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) caps2.add("UNMETERED")
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) caps2.add("NOT_RESTRICTED")
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) caps2.add("CAPTIVE_PORTAL")
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) caps2.add("NOT_SUSPENDED")
        // For example, a Wi-Fi network with INTERNET and VALIDATED yields "transport=WIFI
        // caps=INTERNET|VALIDATED", and an empty list prints "none".
        return "transport=${transports.joinToString("+").ifEmpty { "none" }} " +
            "caps=${caps2.joinToString("|").ifEmpty { "none" }}"
    }

    /** 限流上报 Bugly：1 分钟至多发一次。 */
    private fun reportDisconnect(cm: ConnectivityManager, reason: String) {
        val now = System.currentTimeMillis()
        // For example, a report at t=0 makes one at t=30000 skip and lets one at t=61000 through.
        // If the wall clock jumps backwards, the difference goes negative and reports stay skipped
        // until it catches up.
        if (now - lastReportMillis < 60_000L) {
            Timber.tag("NetworkMonitor").i("skip Bugly report (throttled) reason=$reason")
            return
        }
        // Stamped before diagnostics are built, so a report whose collection throws still counts
        // toward the window.
        lastReportMillis = now
        val info = try { buildDiagnostics(cm, reason) } catch (t: Throwable) {
            "collectDiagnostics error=${t.message}"
        }
        Timber.tag("NetworkMonitor").w("network disconnected, reporting to Bugly:\n$info")
        // The diagnostics travel inside the exception message, and the reason also forms the tag
        // passed to BuglyReporter.
        val ex = RuntimeException("NetworkDisconnected reason=$reason\n$info")
        BuglyReporter.reportCaught("NetworkMonitor/$reason", ex)
    }
}
