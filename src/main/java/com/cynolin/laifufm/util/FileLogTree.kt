package com.cynolin.laifufm.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Timber tree that appends every log line to a local file; the file starts over once it passes
 * MAX_BYTES.
 */
class FileLogTree(context: Context) : Timber.Tree() {
    private val file = logFile(context)
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Timber has already appended the stack trace of t to message.
        val level = "VVVDIWEA".getOrElse(priority) { '?' }
        synchronized(this) {
            runCatching {
                val line = "${timeFormat.format(Date())} $level/${tag ?: "-"}: $message\n"
                if (file.length() > MAX_BYTES) file.delete()
                file.appendText(line)
            }
        }
    }

    companion object {
        private const val MAX_BYTES = 512 * 1024L

        private fun logFile(context: Context) = File(context.filesDir, "app.log")

        /**
         * The whole log file, or the failure when it is missing or unreadable.
         */
        fun readLogFile(context: Context): Result<String> = runCatching { logFile(context).readText() }
    }
}
