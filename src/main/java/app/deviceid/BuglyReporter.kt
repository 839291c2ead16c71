/*
 * Sends exceptions that the app catches itself to the crash-reporting SDK, and writes diagnostic
 * lines to both BuglyLog and AppLogger. reportThrottled checks an optional predicate and a per-key
 * time window, then calls reportCaught. reportCaught drops user-side network errors and writes a
 * throttled diagnostic line for them instead; any other exception is wrapped and posted. Two
 * separate throttle maps, one for logs and one for reports, store the last time each key passed
 * and are shared across threads.
 */
package app.deviceid

import app.ui.AppLogger
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import java.util.concurrent.ConcurrentHashMap

/**
 * 代码自行捕获的异常上报助手。
 *
 * 上报时用 `APP_SELF_CAUGHT|source=<调用点>` 作为消息包装原异常，
 * 可在 Bugly 控制台按 source 过滤。
 */
object BuglyReporter {

    /** [logDiag] 的限流表（throttleKey -> 上次打印时间） */
    private val diagThrottle = ConcurrentHashMap<String, Long>()
    /** [reportThrottled] 的限流表（throttleKey -> 上次上报时间） */
    private val reportThrottle = ConcurrentHashMap<String, Long>()

    /**
     * 诊断日志打印，统一落到 BuglyLog + AppLogger，打上 "DIAG" 标记。
     *
     * [throttleKey] + [windowMillis]：窗口内同 key 只打印一次。默认 key=source，
     * 默认窗口 0（表示不限流）。
     */
    fun logDiag(source: String, message: String, throttleKey: String = source, windowMillis: Long = 0L) {
        if (windowMillis > 0) {
            val now = System.currentTimeMillis()
            // The read, compare and write happen under one lock, so two threads with the same key
            // cannot both pass. A missing key reads as 0, so the first call always passes.
            // Example: with a 60000 ms window and the last pass at 1000, a call at 30000 gives
            // 29000 < 60000 and is blocked.
            val blocked = synchronized(diagThrottle) {
                val last = diagThrottle[throttleKey] ?: 0L
                if (now - last < windowMillis) true else {
                    diagThrottle[throttleKey] = now
                    false
                }
            }
            if (blocked) return
        }
        val s = "DIAG|source=$source|$message"
        BuglyLog.i("BuglyDiag", s)
        AppLogger.logInfo("BuglyDiag", s)
    }

    /**
     * 上报自行捕获的异常；异常链属于用户侧网络错误时只打诊断日志，不上报。
     */
    fun reportCaught(
        source: String,
        throwable: Throwable,
    ) {
        // The capped source is used in the skip message, the throttle key, the wrapper message and
        // the user-data tag.
        val safeSource = source.take(200)
        if (throwable.isUserNetworkError()) {
            logDiag(
                source = "BuglyReporter/filterUserNetworkError",
                message = "skip report source=$safeSource type=${throwable::class.simpleName} msg=${throwable.message}",
                throttleKey = "BuglyReporter/filterUserNetworkError/$safeSource",
                windowMillis = 60_000L,
            )
            return
        }
        val ctx = runCatching { CrashReport.getContext() }.getOrNull()
        val wrapped = RuntimeException("APP_SELF_CAUGHT|source=$safeSource", throwable)
        // The outer catch swallows any throwable from tagging, posting or untagging, so a failed
        // report never reaches the caller.
        try {
            // 上报期间设置来源标签，上报结束立即移除
            if (ctx != null) {
                CrashReport.putUserData(ctx, "app_report_origin", safeSource)
            }
            try {
                CrashReport.postCatchedException(wrapped)
                AppLogger.logDebug("BuglyReporter", "上报异常: source=$safeSource")
            } finally {
                // Because this runs in finally, the tag is removed even when posting throws and
                // does not stay attached to later reports.
                if (ctx != null) {
                    CrashReport.removeUserData(ctx, "app_report_origin")
                }
            }
        } catch (_: Throwable) {
            // 上报本身失败时忽略
        }
    }

    /**
     * 带条件和限流的上报：
     *  - predicate 为 null → 无条件上报（与 reportCaught 行为相同）；
     *  - predicate 返回 true → 上报；false → 忽略；
     *  - 同 [throttleKey] 在 [windowMillis] 内只上报一次（windowMillis <= 0 表示不限流）。
     */
    fun reportThrottled(
        source: String,
        throwable: Throwable,
        throttleKey: String,
        windowMillis: Long,
        predicate: (() -> Boolean)?,
    ) {
        // The predicate is checked before the throttle, so a rejected call does not use up the
        // window for its key.
        if (predicate != null && !predicate()) return
        if (windowMillis > 0L) {
            val now = System.currentTimeMillis()
            val blocked = synchronized(reportThrottle) {
                val last = reportThrottle[throttleKey] ?: 0L
                if (now - last < windowMillis) true else {
                    reportThrottle[throttleKey] = now
                    false
                }
            }
            if (blocked) return
        }
        reportCaught(source = source, throwable = throwable)
    }

    /**
     * 设置 Bugly 用户标识，null 时设为空串；SDK 抛出的异常被忽略。
     */
    fun setUserId(id: String?) {
        try {
            CrashReport.setUserId(id ?: "")
        } catch (_: Throwable) {}
    }
}
