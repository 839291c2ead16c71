/*
 * Collects advertising device identifiers once the user has agreed to the privacy terms, then
 * starts the BDConvert attribution SDK. fetchDeviceIds launches a coroutine on appScope. That
 * coroutine waits for agreement, stores the application context and calls fetchDeviceIdsInternal,
 * which sets up the certificate and the Mdid SDK with this object as listener. handleReturnCode
 * calls onSupport itself for codes logged as failures, while for the asynchronous code it leaves
 * delivery to the SDK. onSupport records the flags, caches the OAID and hands it to oaidCallback,
 * where a non-blank value triggers a device info report.
 */
package app.deviceid

import android.content.Context
import app.lifecycle.fragment.appContext as globalContext
import app.lifecycle.fragment.log
import app.util.DeviceInfo
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier
import com.bun.miitmdid.pojo.IdSupplierImpl
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.depend.CustomOaidCallback
import com.bytedance.ads.convert.event.ConvertReportHelper
import com.cynolin.laifufm.api.DeviceInfoReportApi
import com.cynolin.laifufm.util.LocalData
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.appScope
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.Executors
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A single process-wide instance registered as the Mdid listener, so a second fetchDeviceIds run
 * reuses the certificate flag and overwrites the other fields.
 */
object DeviceIdFetcher : IIdentifierListener {

    /**
     * Set just before certificate setup, so on a first run both elapsed-time logs include reading
     * and installing the certificate.
     */
    private var startTimeNs: Long = 0
    /**
     * Written when InitSdk returns and again in onSupport, so the cost logged there measures up to
     * the callback.
     */
    private var endTimeNs: Long = 0
    /**
     * Once true, later runs skip the certificate step; it stays false after a failure, so the next
     * run retries it.
     */
    private var certInitialized: Boolean = false
    /**
     * supported and limited are overwritten on each onSupport call and read only by its log lines.
     */
    private var supported: Boolean = false
    private var limited: Boolean = false
    private var oaidPermissionSupported: Boolean = false

    // 全局Application上下文
    private var appContext: Context? = null

    /**
     * Volatile so a write made in onSupport is visible to readers on other threads; the public
     * getter exposes the last non-blank OAID.
     */
    @Volatile
    var cachedOaid: String? = null
        private set

    /**
     * OAID结果回调接口
     */
    interface OaidCallback {
        /**
         * Receives the supplier's OAID, which may be null or blank.
         */
        fun onOaidResult(oaid: String?)
    }

    /**
     * OAID结果回调
     */
    private val oaidCallback = object : OaidCallback {
        override fun onOaidResult(oaid: String?) {
            // Null and blank are treated alike, so neither sends a report.
            if (!oaid.isNullOrBlank()) {
                "获取到OAID: $oaid".log()
                // 获取到OAID后上报设备信息
                appScope.launch {
                    // Each non-blank result launches its own report, so repeated onSupport calls
                    // send repeated reports.
                    DeviceInfoReportApi.reportDeviceInfo()
                }
            } else {
                "OAID获取失败".log()
            }
        }
    }

    /**
     * 获取OAID等设备ID信息，等待用户同意隐私协议后开始读取oaid
     */
    fun fetchDeviceIds() {
        // 同步标记：进入点
        BuglyReporter.logDiag("AsoReport/fetchDeviceIds", "called thread=${Thread.currentThread().name}")
        // fetchDeviceIds returns at once; callers cannot await the outcome, which shows only
        // through cachedOaid and the diagnostic log.
        appScope.launch {
            // Any throwable from the steps below is logged and ends the flow without being
            // rethrown.
            try {
                // 同步标记：后台流程已启动
                BuglyReporter.logDiag("AsoReport/coroutine", "started thread=${Thread.currentThread().name}")
                delay(2000)
                // 同步标记：等待用户同意
                BuglyReporter.logDiag("AsoReport/coroutine", "after delay(2000), waiting for user agreement")
                // Suspends until saveHintFlow emits a value with agreement true; if that never
                // happens, nothing after it runs, BDConvert setup included.
                LocalData.saveHintFlow.first { it.agreement }
                // 同步标记：已同意，继续OAID采集
                BuglyReporter.logDiag("AsoReport/coroutine", "agreement=true, continue OAID flow")
                delay(1000)
                // 设置应用上下文供DeviceIdFetcher使用
                appContext = globalContext
                // 同步标记：调用前/后记录
                BuglyReporter.logDiag("AsoReport/coroutine", "appContext set, invoke fetchDeviceIdsInternal")
                // The call returns after InitSdk, possibly before onSupport has run, so the next
                // log may report no cached OAID.
                fetchDeviceIdsInternal(true, true, true)
                BuglyReporter.logDiag("AsoReport/coroutine", "fetchDeviceIdsInternal done cachedOaidPresent=${cachedOaid?.isNotBlank() == true}")
                // BDConvert starts whether or not an OAID was obtained.
                initSdkAsync()
                // 同步标记：协程流程结束
                BuglyReporter.logDiag("AsoReport/coroutine", "completed")
            } catch (e: Throwable) {
                // 同步异常标记
                BuglyReporter.logDiag("AsoReport/coroutine", "failed: ${e::class.simpleName} ${e.message}")
            }
        }
        // 同步标记：fetchDeviceIds 已同步返回（后台流程已提交）
        BuglyReporter.logDiag("AsoReport/fetchDeviceIds", "scheduled on appScope (returns immediately)")
    }

    // 初始化证书与SDK，参数决定是否获取 OAID、VAID、AAID
    private fun fetchDeviceIdsInternal(oaid: Boolean, vaid: Boolean, aaid: Boolean) {
        // appContext is assigned only in fetchDeviceIds, so a run before that assignment returns
        // without doing anything.
        val context = appContext ?: run {
            BuglyReporter.logDiag("AsoReport/fetchDeviceIdsInternal", "aborted: appContext is null")
            return
        }
        BuglyReporter.logDiag("AsoReport/fetchDeviceIdsInternal", "start thread=${Thread.currentThread().name} isCertInit=$certInitialized")

        this.startTimeNs = System.nanoTime()

        if (!certInitialized) {
            try {
                // If the asset cannot be read, readCertFromAssets returns an empty string, and
                // that is passed to InitCert unchanged.
                certInitialized =
                    MdidSdkHelper.InitCert(context, readCertFromAssets(context, "com.cynolin.laifu.fm.cert.pem"))
            } catch (error: Error) {
                // Only Error subclasses are caught here, and certInitialized keeps its false
                // value.
                BuglyReporter.logDiag("AsoReport/InitCert", "error ${error::class.simpleName}: ${error.message}")
                "证书初始化异常".log()
            }
            if (!certInitialized) {
                BuglyReporter.logDiag("AsoReport/InitCert", "failed")
                "证书初始化失败".log()
            } else {
                BuglyReporter.logDiag("AsoReport/InitCert", "ok")
            }
        }

        try {
            //设置全局超时时间
            MdidSdkHelper.setGlobalTimeout(5000)
        } catch (error: Error) {
            BuglyReporter.logDiag("AsoReport/setGlobalTimeout", "error ${error::class.simpleName}: ${error.message}")
            "设置超时时间异常".log()
        }

        // An Error from InitSdk becomes -1, which handleReturnCode logs as unknown, so no
        // onSupport call follows from it.
        val code = try {
            // 返回错误码，结果可能通过 onSupport 回调返回
            MdidSdkHelper.InitSdk(context, debugEnabled, oaid, vaid, aaid, this)
        } catch (error: Error) {
            BuglyReporter.logDiag("AsoReport/InitSdk", "error ${error::class.simpleName}: ${error.message}")
            "SDK初始化异常".log()
            -1
        }
        // 同步标记：InitSdk 返回后的耗时与返回码
        this.endTimeNs = System.nanoTime()
        // Integer division truncates: a 250_600_000 ns span logs as 250 ms, while the next log
        // prints the raw nanoseconds.
        val elapsedMs = (this.endTimeNs - this.startTimeNs) / 1_000_000
        BuglyReporter.logDiag("AsoReport/InitSdk", "finished code=$code elapsedMs=$elapsedMs")
        ("SDK调用耗时: " + (this.endTimeNs - this.startTimeNs))
            .log()
        handleReturnCode(code)
    }

    private fun handleReturnCode(code: Int) {
        // Built on every call but used only by the failure branches, so failures pass through the
        // same onSupport logging and callback path as a real result.
        val idSupplier = IdSupplierImpl()

        // The logged texts mark 1008611 to 1008613, 1008615 and 1008616 as vendor, device, config,
        // call and certificate failures, and each forwards the placeholder supplier.
        when (code) {
            1008611 -> {
                "厂商不支持".log()
                onSupport(idSupplier)
            }

            1008612 -> {
                "设备不支持".log()
                onSupport(idSupplier)
            }

            1008613 -> {
                "配置文件加载失败".log()
                onSupport(idSupplier)
            }

            // The SDK is expected to call onSupport on this listener later, so nothing happens
            // now.
            1008614 -> {
                //结果将异步返回,等待回调
                "结果将异步返回".log()
            }

            1008615 -> {
                "SDK调用错误".log()
                onSupport(idSupplier)
            }

            1008616 -> {
                "证书未初始化或无效".log()
                onSupport(idSupplier)
            }

            // No placeholder supplier is forwarded for this code.
            1008610 -> {
                "结果同步返回".log()
            }

            else -> "未知返回码: $code".log()
        }
    }

    private fun initSdkAsync() {
        "BDConvert SDK初始化开始".log()
        // A new single-thread executor is created per call, and the one-second sleep runs on that
        // thread, not the caller's.
        Executors.newSingleThreadExecutor().execute {
            try {
                "BDConvert SDK初始化开始1".log()
                Thread.sleep(1000)
                "BDConvert SDK初始化开始2".log()
                val config = BDConvertConfig().apply {
                    enableLog = true
                }
                "BDConvert SDK初始化开始3".log()
                // Init success or failure arrives through BdConvertCallback, so the success log
                // below only means init returned without throwing.
                config.lifecycleCallback = BdConvertCallback() // 设置初始化回调
                // BDConvert's OAID comes from ConsentStringProvider, which supplies the Android ID
                // rather than cachedOaid.
                config.customOaidCallback = ConsentStringProvider()
                BDConvert.init(globalContext, config, BaseActivity.currentActivity())
                "BDConvert SDK初始化成功".log()
            } catch (e: Exception) {
                "BDConvert SDK初始化失败: ${e.message}".log()
            }
        }
    }

    private class BdConvertCallback : BDConvertLifecycleCallback {
        override fun onInitFailure(code: Int, e: Throwable?) {
            "BDConvert 初始化失败: $code ${e?.message}".log()
        }

        /**
         * Register and purchase events are sent with the fixed values below each time init
         * succeeds.
         */
        override fun onInitSuccess() {
            "BDConvert 初始化成功".log()
            ConvertReportHelper.onEventRegister("wechat", true)
            ConvertReportHelper.onEventPurchase("gift", "flower", "008", 1, "wechat", "¥", true, 1)
        }

        override fun onEventSendFailure(
            eventName: String,
            reason: Int,
            requestId: String,
            e: Throwable?
        ) {
            "BDConvert 事件发送失败: $eventName reason=$reason".log()
        }

        override fun onOtherError(code: Int, e: Throwable?) {
            "BDConvert onOtherError: $code ${e?.message}".log()
        }

        override fun onEventSendSuccess(eventName: String, requestId: String) {
            // 事件发送成功
            "BDConvert 事件发送成功: $eventName requestId=$requestId".log()
        }
    }

    private class ConsentStringProvider : CustomOaidCallback {
        /**
         * Any throwable while reading the Android ID yields an empty string, so this never returns
         * null.
         */
        override fun get(): String {
            return try {
                DeviceInfo.getAndroidId()
            } catch (e: Throwable) {
                ""
            }
        }
    }

    /**
     * Lines are rejoined with '\n', so "A\r\nB" becomes "A\nB\n"; an IOException yields an empty
     * string.
     */
    private fun readCertFromAssets(context: Context, fileName: String): String {
        return try {
            context.assets.open(fileName).use { inputStream ->
                BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    val stringBuilder = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        stringBuilder.append(line).append('\n')
                    }
                    stringBuilder.toString()
                }
            }
        } catch (e: IOException) {
            "加载证书失败".log()
            ""
        }
    }

    /**
     * Skipping null or blank keeps a failed result from erasing an earlier OAID, and an equal
     * value skips the volatile write.
     */
    private fun cacheOaid(oaid: String?) {
        if (oaid.isNullOrBlank()) return
        if (oaid == cachedOaid) return
        cachedOaid = oaid
    }

    // 回调：异步返回
    override fun onSupport(supplier: IdSupplier?) {
        // A null supplier returns before any state changes, so no callback runs and no report is
        // sent.
        if (supplier == null) {
            BuglyReporter.logDiag("AsoReport/onSupport", "supplier is null")
            "设备ID提供者为空".log()
            return
        }
        this.endTimeNs = System.nanoTime()
        // 当前设备是否支持获取 OAID
        this.supported = supplier.isSupported
        // 当前设备是否开启“限制广告跟踪”（Limit Ad Tracking）功能
        this.limited = supplier.isLimited
        // 当前设备是否支持请求OAID权限
        this.oaidPermissionSupported = supplier.isSupportRequestOAIDPermission
        val oaid = supplier.oaid
        val vaid = supplier.vaid
        val aaid = supplier.aaid
        cacheOaid(oaid)
        // 同步标记：异步回调结果收到
        BuglyReporter.logDiag(
            "AsoReport/onSupport",
            "supported=$supported limited=$limited oaidPresent=${!oaid.isNullOrBlank()} vaidPresent=${!vaid.isNullOrBlank()} aaidPresent=${!aaid.isNullOrBlank()} thread=${Thread.currentThread().name}"
        )
        // The callback runs before the timing log, on whichever thread invoked onSupport.
        oaidCallback.onOaidResult(oaid)
        // Float division keeps fractions: 1_234_567 ns logs as 1.234567 ms.
        val cost = (this.endTimeNs - this.startTimeNs) / 1_000_000f
        ("设备ID信息:\n" + (("支持状态: " + supported + "\n")
                + "限制状态: "
                + limited
                + "\n"
                    + "OAID: "
                    + oaid
                    + "\n"
                + "VAID: "
                + vaid
                + "\n"
                + "AAID: "
                + aaid
                + "\n"
                + "耗时: " + cost + " ms"))
            .log()
    }

    /**
     * Passed to InitSdk as its debug flag, and nothing in this object changes it.
     */
    private var debugEnabled = true
}
