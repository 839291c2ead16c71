package app.util

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import app.config.ThemeProvider
import app.dialog.AlertBuilder
import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.DebugLog
import app.lifecycle.fragment.DialogHelper
import app.lifecycle.fragment.ErrorReporter
import com.github.dravedor.utils.ui.BaseActivity
import java.io.File

object CrashHandler : Thread.UncaughtExceptionHandler {
    private fun getCrashDir() = File(BitmapSaver.rootDir(), "crash")
    private val crashFile = lazy { getCrashDir() }
    fun getCrashFile() = crashFile.value
    fun isMainThread() = Looper.getMainLooper().thread == Thread.currentThread()
    private var previous: Thread.UncaughtExceptionHandler? = null

    /**
     * The handler installed before this one; it still sees main-thread crashes after the trace is saved.
     */
    fun setPrevious(handler: Thread.UncaughtExceptionHandler?) {
        previous = handler
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Only main-thread crashes end the process; other threads' throwables are posted to the
        // main looper and reported instead.
        if (isMainThread()) {
            val trace = e.stackTraceToString()
            if (DebugLog.isEnabled()) DebugLog.log(trace)
            DialogHelper.toast(
                BaseActivity.current(),
                trace,
                false
            )
            // Kept on disk so showCrashDialog can display it later
            BitmapSaver.prepare(getCrashFile())
            getCrashFile().writeText(trace)
            // Runs after the trace is written, so the file exists on the next start.
            previous?.uncaughtException(t, e)
            System.exit(1)
        } else {
            Handler(Looper.getMainLooper()).post { reportThrowable(e) }
        }
    }

    fun reportThrowable(e: Throwable) {
        ErrorReporter.report(e)
    }

    fun showCrashDialog() {
        // canWrite() is false when the file is missing, so no dialog appears without a saved
        // crash.
        if (!getCrashFile().canWrite()) return
        val text = getCrashFile().readText()
        val builder = AlertBuilder(
            BaseActivity.current(),
            ThemeProvider.config().dialogTheme()
        )
        builder.setMessage(text)
        val dialog: Dialog = builder.create()
        dialog.show()
        // Deleted after showing so the same trace is not shown again.
        getCrashFile().delete()
    }
}
