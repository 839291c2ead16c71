/*
 * Reports free space on the volume holding the app's files directory and flags it as low below a
 * capped threshold. Free space comes from StorageManager allocatable bytes when available,
 * otherwise from StatFs; formatBytes renders byte counts as short MB or GB text.
 */
package com.cynolin.laifufm.util

import android.content.Context
import android.os.StatFs
import android.os.storage.StorageManager
import androidx.annotation.Keep

object DiskSpaceMonitor {

    @Keep
    data class Snapshot(
        val freeBytes: Long,
        val totalBytes: Long,
        val thresholdBytes: Long,
        val isLow: Boolean
    )

    @Volatile
    private var enabled = false

    fun setEnabled(v: Boolean) {
        enabled = v
    }

    // Returns the snapshot

    fun takeSnapshot(context: Context): Snapshot {
        // Without a files directory, returns an all-zero snapshot that is never marked low.
        val file = context.filesDir ?: return Snapshot(0, 0, 0, false)

        val manager = context.getSystemService(Context.STORAGE_SERVICE) as? StorageManager
        val uuid =
            runCatching { manager?.getUuidForPath(file) }.getOrNull()

        val bestAvail = runCatching {
            // A missing manager or UUID yields -1, which selects the StatFs fallback below.
            val ad = manager?.getAllocatableBytes(uuid ?: return@runCatching -1L) ?: -1L
            ad
        }.getOrDefault(-1L)

        val statFsValue = StatFs(file.absolutePath)
        val total = statFsValue.totalBytes

        val avail = if (bestAvail >= 0) bestAvail else statFsValue.availableBytes
        // Example: 32 GB total gives 3.2 GB, capped to 500 MB; 2 GB total gives about 205 MB.
        val threshold = (total * 0.10).toLong().coerceAtMost(500L * 1024 * 1024) // 10% of total, at most 500 MB

        return Snapshot(
            freeBytes = avail,
            totalBytes = total,
            thresholdBytes = threshold,
            isLow = total > 0 && avail < threshold
        )
    }

    fun formatBytes(bytes: Long): String {
        val mb = bytes / 1024.0 / 1024.0
        if (mb < 1) {
            // If less than 1 MB, show "<1 MB"
            return "<1 MB"
        }
        if (mb < 1024) {
            // Whole megabytes below 1024 MB, such as 500 MB; above that, one-decimal gigabytes
            // like 1.5 GB, formatted in the default locale.
            return String.format("%.0f MB", mb)
        }
        val gb = mb / 1024.0
        return String.format("%.1f GB", gb)
    }
}
