/*
 * Holds the state behind a screen where the user picks hosts, a style and a duration, then goes
 * through a guided chat before a program is created. initData loads the host list and page config
 * once, fills three section flows (created, market, official) and derives the combined list, the
 * selected list and the creatable slots from them. Selection changes go through
 * toggleHostSelection and selectDefaultHosts, and saveHostSelection reads the derived selected
 * list after a short delay. The guided chat state (draftText, roundState, quickOptions, canSubmit,
 * showRetry) is driven by sendText, submitText, startReply and showOptions. The companion exposes
 * the attached instance and the last selected-host snapshot to code that holds no instance.
 */
package app.host

import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.ToastUtil
import app.onboarding.MiniExoPlayerController
import app.ui.AppLogger
import app.ui.StatusCategory
import app.ui.UiFactory.normalToastText

import androidx.lifecycle.viewModelScope

import com.cynolin.laifufm.api.HostApi
import com.cynolin.laifufm.ui.custom.CreateHostAct
import com.cynolin.laifufm.ui.custom.CreateHostLp
import com.cynolin.laifufm.ui.custom.SelectHostLp
import com.cynolin.laifufm.util.HostInfo
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.PageMeta1
import com.cynolin.laifufm.util.PageMeta2
import com.cynolin.laifufm.util.PageMetaData
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class CreateProgramViewModel : EventViewModel() {
    /**
     * Static state shared across instances: attach and detach track one instance, and
     * pendingValidation keeps the latest selection so validatePending works without holding the
     * view model.
     */
    companion object {
        @Volatile
        private var currentInstance: CreateProgramViewModel? = null

        /** 已选主播列表及为空时的提示文案 */
        private var pendingValidation: Pair<List<HostInfo>, String>? = null

        fun attach(vm: CreateProgramViewModel) {
            currentInstance = vm
        }

        /**
         * Clears only when the caller is still the attached instance, so a late detach from an old
         * instance does not drop a newer one.
         */
        fun detach(vm: CreateProgramViewModel) {
            if (currentInstance === vm) {
                currentInstance = null
            }
        }

        fun getPendingValidation(): Pair<List<HostInfo>, String>? = pendingValidation

        /** Selected hosts of the attached instance, null when none is attached. */
        fun hostsState(): StateFlow<List<HostInfo>>? = currentInstance?.hostListFlow

        /**
         * Gives one code for Round1 and Round2 and another for every other round, or when no
         * instance is attached.
         */
        fun getCurrentRoundCode(): Byte {
            val roundState = currentInstance?.roundState?.value
            return if (roundState == GuideRound.Round1 || roundState == GuideRound.Round2) {
                14
            } else {
                12
            }
        }

        /**
         * Returns true only on the first call ever, because the shown flag is persisted before
         * returning; every later call returns false.
         */
        fun showFirstRoundGuideOnce(): Boolean {
            if (LocalData.saveHintFlow.value.customHostFirstRoundGuideShown) return false
            LocalData.updateSaveHint {
                customHostFirstRoundGuideShown = true
            }
            return true
        }

        fun storePendingValidation(hosts: Pair<List<HostInfo>, String>?) {
            pendingValidation = hosts
        }

        /** 未选择主播时提示并返回 true */
        fun validatePending(): Boolean {
            // Returns true both when no selection was stored yet and when the stored list is
            // empty, showing the stored toast text only in the empty case; false means at least
            // one host is selected.
            val pending = getPendingValidation() ?: return true
            if (pending.first.isEmpty()) {
                ToastUtil.show(normalToastText(pending.second))
                return true
            }
            return false
        }
    }
    private val TAG = CreateProgramViewModel::class.java.simpleName
    private val defaultStyles = listOf("")
    private val durationOptionsMinutes = listOf(3, 5, 10, 15, 20).map { "${it}分钟" }

    val styleOptionsState = createStateFlow(defaultStyles)
    val durationOptionsState = createStateFlow(durationOptionsMinutes)

    val selectedStyle = createStateFlow(defaultStyles.first())
    val selectedDuration = createStateFlow("")
    val draftText = createStateFlow<String?>(null)
    val roundState = createStateFlow(GuideRound.None)
    /**
     * tryStart sets this and releaseStart clears it, so only one start can run until it is
     * released.
     */
    private val startGuard = AtomicBoolean(false)

    val inputVisible = createStateFlow(false)

    /**
     * Set only through setInputText, which trims, and read by getTopicTitle.
     */
    private var inputText = ""

    val isWaiting = createStateFlow(false)
    /**
     * Holds the chat cards of the guide, both option cards from showOptions and user messages, not
     * plain option strings.
     */
    val quickOptions = createStateFlow(emptyList<ChatMessage>())
    val showRetry = createStateFlow(false)
    val canSubmit = createStateFlow(false)
    val headerText = createStateFlow("")
    val isEditing = createStateFlow(false)
    val isGuideShown = createStateFlow(false)
    val pageMetaData = createStateFlow(PageMeta1())
    val pageMetaConfig = createStateFlow(PageMeta2())

    private val createdHostsState = createStateFlow(emptyList<HostInfo>())
    val marketHostsState = createStateFlow(emptyList<HostInfo>())
    val officialHostsState = createStateFlow(emptyList<HostInfo>())

    /** 首位为空白占位主播，其后依次为创建、市场、官方主播 */
    val allHostsFlow = combine(createdHostsState, marketHostsState, officialHostsState) { created, market, official ->
        listOf(HostInfo()) + (created + market + official)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 已选且已完成的主播，按选择时间排序 */
    val hostListFlow = allHostsFlow
        .map { hosts -> hosts.filter { it.uiSelect && it.isCompleted }.sortedBy { it.uiSelectTime } }
        .onEach { storePendingValidation(it to pageMetaConfig.value.emptyHostToast) }
        .onCompletion { storePendingValidation(null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Ordered so that StatusCategory.category indexes into it: 0 is created, 1 is market, 2 is
     * official. Out-of-range categories are skipped through getOrNull.
     */
    private val hostStates = listOf(createdHostsState, marketHostsState, officialHostsState)

    /**
     * Written by snapshotHostSelection and loadCreatedHosts. syncHostStates reads it, so it throws
     * if called before either has run.
     */
    private lateinit var selectHostUiState: SelectHostUiState

    /** 创建主播列表后补足"来创建"空位，空位 id 为负数 */
    val creatableHostsFlow = combine(createdHostsState, pageMetaConfig) { hosts, meta ->
        hosts + (1..(meta.maxCreatedHostsNum - hosts.size).coerceAtLeast(0)).map {
            // Placeholder ids are negative to stay apart from real host ids. With a limit of 3 and
            // one created host, slots -1 and -2 are added. With more hosts than the limit, the
            // range 1..0 is empty and nothing is added.
            HostInfo(-it.toLong(), "来创建")
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Created on first use with whatever activity is current at that moment.
     */
    val audioPlayer: MiniExoPlayerController by lazy { MiniExoPlayerController(BaseActivity.currentActivity()) }
    val lastPlayedHostId = createStateFlow<Long?>(null)
    val isDataReady = createStateFlow(false)
    /**
     * Makes initData run at most once per instance; it is never reset, so later calls, including
     * refreshes, do nothing.
     */
    private val loadGuard = AtomicBoolean(false)
    private val observeGuard = AtomicBoolean(false)

    private var createInActivity = false

    /**
     * Leaves quickOptions and inputVisible alone; resetChat clears those and then calls this.
     */
    fun resetGuide() {
        draftText.emitTo(null)
        roundState.emitTo(GuideRound.None)
        showRetry.emitTo(false)
        canSubmit.emitTo(false)
    }

    fun releaseStart() {
        startGuard.set(false)
    }

    /** 从快照恢复各区块主播列表 */
    fun syncHostStates() {
        createdHostsState.emitTo(selectHostUiState.createdHosts)
        marketHostsState.emitTo(selectHostUiState.marketHosts)
        officialHostsState.emitTo(selectHostUiState.officialHosts)
    }

    /** 保存当前各区块主播列表快照 */
    fun snapshotHostSelection() {
        selectHostUiState = SelectHostUiState(createdHostsState.value, marketHostsState.value, officialHostsState.value)
    }

    private fun applyPageMetaOptions(config: PageMeta2?, data: PageMetaData?) {
        // Config styles win over page data, then the defaults; each source is trimmed, stripped of
        // blanks and deduplicated. Since defaultStyles is never empty, styles.first() below cannot
        // fail.
        val styles = (config?.styleOptions.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            .ifEmpty { data?.styleOptions.orEmpty().map { it.trim() }.filter { it.isNotEmpty() }.distinct() })
            .ifEmpty { defaultStyles }
        styleOptionsState.emitTo(styles)

        // Only positive minutes are kept, deduplicated and sorted ascending; for example [20, 5,
        // 5, -1] becomes [5, 20], shown as 5 and 20 with the minute suffix.
        val minutes = config?.durationMinutesOptions.orEmpty().filter { it > 0 }.distinct().sorted()
            .ifEmpty { data?.durationMinutesOptions.orEmpty().filter { it > 0 }.distinct().sorted() }
        val durations = minutes.map { it.toString() + "分钟" }.ifEmpty { durationOptionsMinutes }
        durationOptionsState.emitTo(durations)

        val configStyle = config?.styleDefault?.trim()?.takeIf { it.isNotEmpty() }
            ?: data?.styleDefault?.trim()?.takeIf { it.isNotEmpty() }
        // A default style is used only if it is one of the final options, otherwise the first
        // option.
        selectedStyle.emitTo(configStyle?.takeIf { it in styles } ?: styles.first())

        val durationMinutes = config?.durationMinutesDefault?.takeIf { it > 0 }
            ?: data?.durationMinutesDefault?.takeIf { it > 0 }
        // With options [5, 20] and no valid default, nothing starts with "10", so the 5-minute
        // entry is picked. The fallback list is never empty, so first() is reached safely.
        selectedDuration.emitTo(durationMinutes?.let { it.toString() + "分钟" }
            ?.takeIf { it in durations }
            ?: durations.firstOrNull { it.startsWith("10") } ?: durations.first())
        AppLogger.logDebug(TAG, "[CreateProgramOptions] styleOptions=$styles selectedStyle=${selectedStyle.value} durationOptions=$durations selectedDuration=${selectedDuration.value}")
    }

    fun selectDuration(duration: String) { if (duration in durationOptionsState.value) selectedDuration.emitTo(duration) }

    fun resetChat() {
        quickOptions.emitTo(emptyList())
        showRetry.emitTo(false)
        canSubmit.emitTo(false)
        inputVisible.emitTo(false)
        inputText = ""
        resetGuide()
    }

    /**
     * A placeholder host opens creation unless the created count has reached the limit. An
     * incomplete host opens editing of that host. Only completed hosts are toggled, and each
     * toggle stamps the current time as uiSelectTime.
     */
    fun toggleHostSelection(host: HostInfo, showGreeting: Boolean = false) {
        if (host.isEmpty) {
            if (createdHostsState.value.size >= pageMetaConfig.value.maxCreatedHostsNum) {
                toastFlow.emitSafely(normalToastText(pageMetaConfig.value.exceededCreateNumToast))
                return
            }
            openCreateHost(CreateHostLp(null))
            return
        }
        if (!host.isCompleted) { openCreateHost(CreateHostLp(host.hostId)); return }
        val updated = host.copy(uiSelect = !host.uiSelect, uiSelectTime = System.currentTimeMillis())
        val maxSelected = pageMetaConfig.value.maxSelectedHostsNum
        // The cap applies only when selecting and only when the limit is positive. With limit 2
        // and A (t=1), B (t=2) selected, selecting C deselects A and resets its time to -1.
        if (!host.uiSelect && maxSelected > 0) {
            val selected = hostStates.flatMap { it.value }
                .filter { it.uiSelect && it.isCompleted }
                .sortedBy { it.uiSelectTime }
            // 已达上限时取消最早选择的主播
            if (selected.none { it.hostId == host.hostId } && selected.size >= maxSelected) {
                val oldest = selected.first()
                hostStates.getOrNull(oldest.uiHostType.category)?.update { list ->
                    list.map { if (it.hostId == oldest.hostId) it.copy(uiSelect = false, uiSelectTime = -1L) else it }
                }
            }
        }
        hostStates.getOrNull(host.uiHostType.category)?.update { list ->
            list.map { if (it.hostId == host.hostId) updated else it }
        }
        // Plays the greeting only if the host ends up selected and has audio; otherwise playback
        // stops. The new selection is then saved.
        if (showGreeting) {
            val audio = host.greetingAudio
            if (!audio.isNullOrBlank() && updated.uiSelect) audioPlayer.playUrl(audio) else audioPlayer.player.stop()
            saveHostSelection()
        }
    }

    fun playGreeting(host: HostInfo) {
        if (host.isEmpty) { openCreateHost(CreateHostLp(null)); return }
        if (!host.isCompleted) { openCreateHost(CreateHostLp(host.hostId)); return }
        val audio = host.greetingAudio
        if (audio.isNullOrBlank()) return
        // Tapping the host whose greeting is playing stops it. lastPlayedHostId is cleared by the
        // playingState collector started in startObservers.
        if (lastPlayedHostId.value == host.hostId && audioPlayer.playingState.value) {
            audioPlayer.player.stop()
            return
        }
        audioPlayer.playUrl(audio)
        lastPlayedHostId.emitTo(host.hostId)
    }

    fun removeHost(host: HostInfo) {
        viewModelScope.launch {
            // The local list changes only when the server reports success, so a failed delete
            // leaves the host visible.
            if (!HostApi.deleteHost(host.toIdType())) return@launch
            hostStates.getOrNull(host.uiHostType.category)?.update { list -> list.filter { it.hostId != host.hostId } }
        }
    }

    fun selectStyle(style: String) {
        AppLogger.logDebug(TAG, "[StyleSelect] picked=$style inOptions=${style in styleOptionsState.value} options=${styleOptionsState.value}")
        if (style in styleOptionsState.value) selectedStyle.emitTo(style)
    }

    fun getDurationMinutes(): Int =
        selectedDuration.value.removeSuffix("分钟").trim().toIntOrNull() ?: 10

    fun setRoundState(expected: GuideRound) {
        roundState.emitTo(expected)
    }

    /** 未选中任何主播时，按名称默认选中内置主播 */
    private fun selectDefaultHosts() {
        // Does nothing if any completed host is already selected. Otherwise it picks, for each of
        // two fixed names in order, the first completed host whose name contains it.
        val allHosts = hostStates.flatMap { it.value }
        if (allHosts.isNotEmpty() && allHosts.any { it.uiSelect && it.isCompleted }) return
        val defaults = listOf("沫沫", "麦子").mapNotNull { name ->
            allHosts.firstOrNull { it.isCompleted && it.name.contains(name) }
        }
        if (defaults.isEmpty()) return
        AppLogger.logDebug(TAG, "[DefaultHostSelect] defaults=${defaults.map { it.name }}")
        // The list index becomes uiSelectTime, so the defaults keep their order in hostListFlow.
        // Every other host in every section is deselected.
        val idToOrd = defaults.mapIndexed { index, host -> host.hostId to index.toLong() }.toMap()
        hostStates.forEach { section ->
            section.emitTo(section.value.map { host ->
                idToOrd[host.hostId]?.let { host.copy(uiSelect = true, uiSelectTime = it) }
                    ?: host.copy(uiSelect = false, uiSelectTime = -1L)
            })
        }
        saveHostSelection()
    }

    fun setDraftText(text: String?) {
        draftText.emitTo(text)
    }

    fun startObservers() {
        // Runs once per instance. Each result event goes back to host selection and reloads
        // created hosts, ignoring reload failures.
        if (!observeGuard.compareAndSet(false, true)) return
        viewModelScope.launch {
            resultFlow.collect {
                navigationFlow.emitSafely(SelectHostLp(true))
                runCatching { loadCreatedHosts() }
            }
        }
        viewModelScope.launch {
            audioPlayer.playingState.collect { if (!it) lastPlayedHostId.emitTo(null) }
        }
    }

    fun setWaiting(isWaiting: Boolean) { this.isWaiting.emitTo(isWaiting) }

    fun setEditing(isEditing: Boolean) {
        this.isEditing.emitTo(isEditing)
        // Entering edit mode always clears waiting; leaving it keeps waiting unchanged.
        if (isEditing) this.isWaiting.emitTo(false)
    }

    fun setInputText(raw: String) { this.inputText = raw.trim() }

    fun setCreateInActivity(inAct: Boolean) { this.createInActivity = inAct }

    fun saveHostSelection() {
        viewModelScope.launch {
            // hostListFlow is updated by a collector coroutine, not at the same moment as the
            // section flows. The delay gives it time to reflect changes made just before. Save
            // errors are swallowed.
            delay(50)
            runCatching { HostApi.saveSelectedHosts(hostListFlow.value) }
        }
    }

    fun initData(isRefresh: Boolean = true) {
        if (!loadGuard.compareAndSet(false, true)) return
        startObservers()
        viewModelScope.launch {
            // The loading indicator is shown and cleared only for refresh calls.
            if (isRefresh) loadingFlow.emitSafely(BaseActivity.config().loading)
            try {
                withTimeout(20_000L) {
                    withContext(Dispatchers.IO) {
                        coroutineScope {
                            // Hosts and page meta load in parallel. A meta failure turns into null
                            // and then default config, but a host list failure propagates to the
                            // catch below and is only logged.
                            val hostsDeferred = async { HostApi.getHostList() }
                            val metaDeferred = async { runCatching { HostApi.getPageMeta(2) }.getOrNull() }
                            val meta = metaDeferred.await()
                            val config = meta?.page_meta_2 ?: PageMeta2()
                            // Config and options are applied before waiting for hosts, so they are
                            // set even if the host request later fails.
                            pageMetaConfig.emitTo(config)
                            applyPageMetaOptions(config, meta)
                            val resp = hostsDeferred.await()
                            listOf(resp.hostsCreated, resp.hostsMarket, resp.hostsOfficial).forEach { cluster ->
                                val type = StatusCategory(cluster.hostType)
                                val section = hostStates.getOrNull(type.category)
                                if (section != null) {
                                    section.emitTo(cluster.hosts.map { host ->
                                        // 选择顺序即在已选列表中的位置，未选为 -1
                                        val order = resp.hostsSelected.indexOfFirst { it.hostId == host.hostId }
                                        // A host at index 2 of hostsSelected gets uiSelectTime 2.
                                        // An unselected host gets -1, which also marks it as not
                                        // selected.
                                        host.copy(uiHostType = type, uiSelect = order != -1, uiSelectTime = order.toLong())
                                    })
                                }
                            }
                            selectDefaultHosts()
                            delay(50)
                        }
                    }
                }
            } catch (e: TimeoutCancellationException) {
                ToastUtil.show(normalToastText("加载超时，请检查网络后重试"))
            } catch (e: Throwable) {
                AppLogger.logError(TAG, "initData error: ${e::class.simpleName} ${e.message}")
            } finally {
                // Data is marked ready even after a timeout or error, so the screen does not wait
                // forever.
                isDataReady.emitTo(true)
                if (isRefresh) loadingFlow.emitSafely(null)
            }
        }
    }

    /**
     * Uses the same round split as the companion's getCurrentRoundCode but returns a different
     * pair of codes.
     */
    fun getRoundCode(): Byte = when (roundState.value) {
        GuideRound.Round1, GuideRound.Round2 -> 15
        else -> 13
    }

    fun getTopicTitle(): String {
        val text = inputText.trim()
        if (text.isEmpty()) return "你提到的话题"
        // Texts over 20 characters are cut to their first 20 plus an ellipsis. An empty text gives
        // a fixed fallback phrase.
        return if (text.length <= 20) text else text.substring(0, 20) + "…"
    }

    fun tryStart(): Boolean = startGuard.compareAndSet(false, true)

    fun markGuideShown() { isGuideShown.emitTo(true) }

    fun startReply(allowSubmit: Boolean) {
        val round = roundState.value
        if (round == GuideRound.Round1 || round == GuideRound.Round2) quickOptions.emitTo(emptyList())
        inputVisible.emitTo(true)
        canSubmit.emitTo(allowSubmit)
        // Retry is offered only when submitting is not allowed, and never in Round2.
        showRetry.emitTo(!allowSubmit && round != GuideRound.Round2)
    }

    fun openCreateHost(lp: CreateHostLp) {
        if (createInActivity) {
            ActivityUtils.startActivity(BaseActivity.currentActivity(), CreateHostAct::class, lp, null)
            return
        }
        navigationFlow.emitSafely(lp)
    }

    fun setHeaderText(text: String) { headerText.emitTo(text) }

    fun showOptions(text: String, quickOptions: List<String> = emptyList(), footer: String = "", showSkipAction: Boolean = false) {
        // An entirely blank card is ignored. Any shown card disables both submit and retry until
        // the next reply.
        if (text.isBlank() && quickOptions.isEmpty() && footer.isBlank()) return
        val card = ChatMessage(text, false, quickOptions, footer, showSkipAction)
        this.quickOptions.update { it + card }
        canSubmit.emitTo(false)
        showRetry.emitTo(false)
    }

    fun sendText(text: String) {
        if (text.isBlank()) return
        val round = roundState.value
        val alreadyText = draftText.value != null
        // A message can be sent directly only before any draft exists and outside the guided
        // rounds. Otherwise it is appended as a user message and retry may be offered.
        val canSendNow = !alreadyText && round == GuideRound.None
        if (round == GuideRound.Round1 || round == GuideRound.Round2) quickOptions.emitTo(emptyList())
        inputVisible.emitTo(true)
        canSubmit.emitTo(canSendNow)
        showRetry.emitTo(!canSendNow && round != GuideRound.Round2)
        if (!canSendNow) quickOptions.update { it + ChatMessage(text, true) }
    }

    fun submitText(text: String) {
        // Ignored unless sendText or startReply enabled submitting. The text becomes the topic
        // only when there is no draft and no guided round yet.
        if (text.isBlank() || !canSubmit.value) return
        val round = roundState.value
        inputVisible.emitTo(true)
        if (draftText.value == null && roundState.value == GuideRound.None) {
            setInputText(text)
        }
        quickOptions.update { it + ChatMessage(text, true) }
        canSubmit.emitTo(false)
        showRetry.emitTo(round != GuideRound.Round2)
    }

    fun markDataReady() {
        startObservers()
        isDataReady.emitTo(true)
    }

    /** 重新拉取创建的主播，保留本地选择状态 */
    suspend fun loadCreatedHosts() {
        val resp = HostApi.getAllHosts()
        // Selection flags and times are carried over by host id. New hosts arrive unselected and
        // removed hosts drop out. Exceptions propagate, so callers wrap this in runCatching.
        val dataMap = createdHostsState.value.associateBy { it.hostId }
        createdHostsState.emitTo(resp.hostsCreated.hosts.map { h ->
            h.copy(
                uiHostType = StatusCategory(resp.hostsCreated.hostType),
                uiSelect = dataMap[h.hostId]?.uiSelect ?: false,
                uiSelectTime = dataMap[h.hostId]?.uiSelectTime ?: -1L
            )
        })
        // Updates the snapshot so a later syncHostStates restores this reloaded list.
        snapshotHostSelection()
    }

    fun refreshCreatedHosts() { viewModelScope.launch { runCatching { loadCreatedHosts() } } }
}
