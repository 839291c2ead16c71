package app.deviceid

import com.tencent.bugly.crashreport.CrashReport

/**
 * 关闭 Bugly 的 ANR trace 采集。
 */
object CrashReportConfig {
    /**
     * ANR trace capture is always off, because isAnrTraceEnabled returns false.
     */
    fun configureStrategy(strategy: CrashReport.UserStrategy) {
        strategy.setEnableCatchAnrTrace(isAnrTraceEnabled())
    }

    fun isAnrTraceEnabled(): Boolean = false
}
