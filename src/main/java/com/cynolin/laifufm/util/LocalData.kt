/*
 * Keeps small app state as JSON files in the store directory, and resolves fixed paths for avatar
 * images and cache folders. Each of the three flows reads its file once, falling back to a default
 * object, then rewrites the file on every value it holds. Callers change hints through
 * updateSaveHint and search terms through addSearchTerm and clearSearchHistory. syncSaveHint
 * forces an immediate write.
 */
package com.cynolin.laifufm.util

import app.lifecycle.fragment.BitmapSaver
import app.lifecycle.fragment.ensureDirectory
import app.ui.getAvatarDirectory
import app.ui.getCacheDirectory
import app.ui.getFilesDirectory
import app.ui.getStoreDirectory
import com.github.dravedor.utils.ui.EventFlowHost
import com.github.dravedor.utils.ui.appScope
import com.google.gson.reflect.TypeToken
import androidx.annotation.Keep
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 本地文件数据
 */
object LocalData : EventFlowHost {

    /**
     * The block gets the copy both as receiver and as argument, so either style of field
     * assignment works.
     */
    fun updateSaveHint(block: SaveHint.(SaveHint) -> Unit) {
        // All fields are immutable values, so the copy is fully independent. Mutating the held
        // object in place would make the old and new values equal.
        val hint = saveHintFlow.value.copy()
        hint.block(hint)
        saveHintFlow.emitTo(hint)
    }

    /**
     * Writes the current hint to its file now, on the caller's thread; failures are thrown.
     */
    fun syncSaveHint() = BitmapSaver.saveJson(File(getStoreDirectory(), "saveHint"), saveHintFlow.value)

    // 启动时从文件读取，读取失败用默认值；之后每次变化都写回文件
    val saveHintFlow: MutableStateFlow<SaveHint> = run {
        val file = File(getStoreDirectory(), "saveHint")
        // A missing file, bad JSON, or an empty file (Gson returns null, so the !! throws) all
        // fall back to the default.
        val initial = runCatching {
            file.bufferedReader().use {
                BitmapSaver.gson().fromJson<SaveHint>(it, object : TypeToken<SaveHint>() {}.type)!!
            }
        }.getOrDefault(SaveHint())
        // A StateFlow collector first receives the current value, so the file is rewritten at
        // startup, including with defaults after a failed read.
        createStateFlow(initial).also { flow ->
            appScope.launch {
                flow.collect { data ->
                    BitmapSaver.saveJson(file, data)
                }
            }
        }
    }
    val playListFlow: MutableStateFlow<SavePlayList> = run {
        val file = File(getStoreDirectory(), "playList")
        val initial = runCatching {
            file.bufferedReader().use {
                BitmapSaver.gson().fromJson<SavePlayList>(it, object : TypeToken<SavePlayList>() {}.type)!!
            }
        }.getOrDefault(SavePlayList())
        createStateFlow(initial).also { flow ->
            appScope.launch {
                flow.collect { data ->
                    BitmapSaver.saveJson(file, data)
                }
            }
        }
    }

    /**
     * Because every parameter has a default, Kotlin adds a no-arg constructor. Gson uses it, so
     * fields missing from old JSON keep these defaults.
     */
    @Keep
    data class SaveHint(
        var lastLoginPhone: String = "",
        var onboardingStep: Int = 0,
        var agreement: Boolean = false,
        var vaDate: String = "",
        var personal: Boolean = true,
        var lastPlayTime: Long = 0L,
        var voiceAgreement: Boolean = false,
        var verticalHint: Boolean = false,
        var themeMode: Int = -1,
        var firstLaterListen: Boolean = true,
        var isSubOpen: Boolean = true,
        var isNewYearOpen: Boolean = false,
        var newYearDialogDate: String = "",
        var coffeeShowCount: Int = 0,
        var muteRedDot: Boolean = true,
        var defaultMuteOnLaunch: Boolean = false,
        var defaultPlaySpeedOnLaunch: Float = 1f,
        var playSpeedDirty: Boolean = false,
        var playbackDiagUploaded: Boolean = false,
        var firstCreatePublicTipDismissed: Boolean = false,
        var finishGenerateGuideTipShown: Boolean = false,
        var customHostFirstRoundGuideShown: Boolean = false,
        var lowStorageDialogDate: String = "",
        var devApiBaseDomain: String = "",
    )

    /**
     * Each path is resolved, and created on disk, on first access only.
     */
    object FilePaths {
        val cameraImageFile: File by lazy { createCameraImageFile() }
        private fun createCameraImageFile() = File(getAvatarDirectory(), "camera_img.jpg").ensureFile()

        val avatarFile: File by lazy { createAvatarFile() }
        private fun createAvatarFile() = File(getAvatarDirectory(), "avatar_upload.jpg").ensureFile()

        val httpGoogleDir: File by lazy { createHttpGoogleDir() }
        private fun createHttpGoogleDir() = File(getFilesDirectory(), "http_google").ensureDirectory()

        val httpRespDir: File by lazy { createHttpRespDir() }
        private fun createHttpRespDir() = File(getCacheDirectory(), "http_resp").ensureDirectory()

        val recommendDir: File by lazy { createRecommendDir() }
        private fun createRecommendDir() = File(getCacheDirectory(), "recommend").ensureDirectory()

        /**
         * Creates the parent folder and an empty file when missing.
         */
        private fun File.ensureFile() = apply {
            // The result of mkdirs is ignored. A failure shows up when createNewFile throws.
            parentFile?.mkdirs()
            if (!exists()) createNewFile()
        }

    }

    val searchHistoryFlow: MutableStateFlow<SearchHistory> = run {
        val file = File(getStoreDirectory(), "search_history")
        val initial = runCatching {
            file.bufferedReader().use {
                BitmapSaver.gson().fromJson<SearchHistory>(it, object : TypeToken<SearchHistory>() {}.type)!!
            }
        }.getOrDefault(SearchHistory())
        createStateFlow(initial).also { flow ->
            appScope.launch {
                flow.collect { data ->
                    BitmapSaver.saveJson(file, data)
                }
            }
        }
    }

    /**
     * 添加搜索词到历史（去重 + 置顶 + 最多 14 条）
     */
    fun addSearchTerm(term: String) {
        val history = searchHistoryFlow.value
        // Only the first match is removed. Example: terms [a, b, c] plus b gives [a, c], then [b,
        // a, c]. A fifteenth distinct term pushes the oldest off the end.
        val updated = history.terms.toMutableList()
            .apply { remove(term) }
            .also { it.add(0, term) }
            .take(14)
        searchHistoryFlow.emitTo(SearchHistory(updated))
    }

    fun clearSearchHistory() {
        // The empty history is also written to the file by the collector.
        searchHistoryFlow.emitTo(SearchHistory())
    }

}
