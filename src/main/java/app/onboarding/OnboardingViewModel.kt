/*
 * Drives a multi-step onboarding flow and preloads home recommendations. advanceStep submits the
 * current step's selections and fetches info for the next step. It then publishes that info to
 * infoFlow and the new step on eventFlow2. startRecommendFlow and startWelcomeFlow fill private
 * lists from background jobs. startWelcomeFlow then joins those jobs, merges the lists into the
 * companion cache and opens HomeAct. Calling startRecommendFlow first lets its job be joined;
 * otherwise savedRecommends stays empty.
 */
package app.onboarding

import androidx.lifecycle.viewModelScope
import app.lifecycle.fragment.ioDispatcher
import app.lifecycle.fragment.mainDispatcher
import app.lifecycle.fragment.retry
import app.telrelor.VaCreateCasePresenter
import app.telrelor.VaCreateProgress
import com.cynolin.laifufm.api.HomeApi
import com.cynolin.laifufm.api.UserApi
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.OnboardingInfo
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import app.lifecycle.fragment.ActivityUtils
import com.google.gson.JsonElement
import kotlin.experimental.and
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ViewModel for onboarding flow - handles API calls and state management.
 *
 * Manages:
 * - Onboarding progress state
 * - API calls to submit preferences and fetch onboarding info
 * - Selection state
 * - Recommendation preloading and caching
 */
class OnboardingViewModel : EventViewModel() {

    /**
     * Companion fields outlive any one instance; startWelcomeFlow writes both just before opening
     * HomeAct.
     */
    companion object {
        var cachedRecommends: List<HomeRecommend> = emptyList()
        var userProfile: VaCreateProgress? = null
    }

    // region State flows
    // 事件专用：next step
    val eventFlow2 =
        MutableSharedFlow<OnboardingStep>(extraBufferCapacity = 500, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // 状态专用：当前步骤
    val stepFlow = createStateFlow(OnboardingStep.NAME)

    // 状态专用：onboarding info（可能为 null）
    val infoFlow = createStateFlow<OnboardingInfo?>(null)
    // endregion

    // region Selection state
    val selectedIds = mutableSetOf<String>()
    // endregion

    val stateStore = VaCreateCasePresenter(viewModelScope, null)

    // region Onboarding workflow

    fun getHomeRecommendAsync(isSaveRecommend: Boolean, params: HomeApi.OnboardingParams) {
        val onError = exceptionHandler
        val job = scope.launch(ioDispatcher()) {
            try {
                val response = retry {
                    HomeApi.fetchRecommend("", 10, emptyList(), null, null, "", 0, 1, params)
                }
                val list = ArrayList<HomeRecommend>()
                // Keeps pendingContents order and drops ids with no result; a null contentId
                // throws and is reported through onError, leaving both lists unchanged.
                for (pending in response.pendingContents) {
                    response.programResults[pending.contentId!!]?.let { list.add(it) }
                }
                if (isSaveRecommend) savedRecommends = list else homeRecommends = list
            } catch (e: Exception) {
                // Rethrows if the job was cancelled, so cancellation is not reported as an error.
                ensureActive()
                onError(e)
            }
        }
        // Stored so startWelcomeFlow can join it; a repeat call replaces the reference while the
        // earlier job keeps running.
        if (isSaveRecommend) recommendJob = job else welcomeJob = job
    }

    private var savedRecommends: List<HomeRecommend> = emptyList()
    private var homeRecommends: List<HomeRecommend> = emptyList()
    private var recommendJob: Job? = null
    private var welcomeJob: Job? = null
    private var vuiEnabled = false
    var firstRun = true
        private set

    fun startRecommendFlow() {
        getHomeRecommendAsync(
            true, HomeApi.OnboardingParams(
                "RECOMMEND_ONLY",
                vuiEnabled,
                firstRun,
                stateStore.state.value.isComplete(),
            )
        )
        // Runs alongside the fetch and does not wait for it.
        scope.launch {
            delay(400L)
            stateStore.startCreate(-1L)
        }
    }

    fun startWelcomeFlow() {
        // Captured at call time, so state changes during the wait below do not affect userProfile.
        val snapshot = stateStore.state.value
        val welcomeDefaults = listOfNotNull(stateStore.selectedRecommend)
        getHomeRecommendAsync(
            false, HomeApi.OnboardingParams(
                "WELCOME_ONLY",
                vuiEnabled,
                firstRun,
                snapshot.isComplete(),
            )
        )

        // 最多等 welcome 推荐 2.2 秒，再合并推荐缓存并跳转首页
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        scope.launch(ioDispatcher()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                // The welcome fetch gets at most 2.2 seconds; on timeout it keeps running and
                // homeRecommends may still be empty. The recommend job is awaited with no limit.
                withTimeoutOrNull(2200L) { welcomeJob?.join() }
                recommendJob?.join()
                // The selected default comes first, then welcome, then saved results, with no
                // de-duplication. For example, 1 + 3 + 10 items gives a 14-item cache.
                cachedRecommends = welcomeDefaults + homeRecommends + savedRecommends
                userProfile = if (snapshot.isComplete()) null else snapshot
                // If no current activity can be obtained, the cache is still written but no
                // navigation happens.
                val activity = runCatching { BaseActivity.currentActivity() }.getOrNull()
                if (activity != null) {
                    activity.runOnUiThread {
                        ActivityUtils.startActivity(activity, HomeAct::class, null, null)
                    }
                }
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            } finally {
                // Clears the loading indicator on success, failure and cancellation alike.
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

    // 拉取当前步骤的 onboarding info
    fun loadStepInfo(currStep: OnboardingStep) {
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        viewModelScope.launch(ioDispatcher()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                val response = UserApi.fetchOnboardingIndex(currStep, currStep.isVui, false)
                infoFlow.emitTo(response)
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }
    // endregion

    // region Step navigation

    fun advanceStep(
        currStep: OnboardingStep, newStep: OnboardingStep = OnboardingStep.entries.first { (it.uiType and currStep.uiType) != 0.toByte() && it.progress > currStep.progress && it != OnboardingStep.AGE && it != OnboardingStep.GUI_GENDER }
    ) {
        // The default next step is the first entry, in declaration order, that shares a uiType bit
        // with currStep and has higher progress, skipping AGE and GUI_GENDER. If none matches,
        // first throws at the call site.
        val loading = BaseActivity.config().loading
        val onError = exceptionHandler
        // Copied before launching, so later UI changes cannot alter what is submitted.
        val ids = selectedIds.toList()
        viewModelScope.launch(ioDispatcher()) {
            try {
                if (loading != null) EventViewModel.loadingFlow.emit(loading)
                // Only steps flagged submitInfo send the selections.
                if (currStep.submitInfo) UserApi.submitOnboarding(currStep, ids)
                // Moving to FIN keeps the current step's VUI mode instead of taking FIN's.
                val vuiType = if (newStep == OnboardingStep.FIN) currStep.isVui else newStep.isVui
                val response = UserApi.fetchOnboardingIndex(newStep, vuiType, firstRun)
                // Set only after the fetch succeeds; later recommendation requests read it.
                vuiEnabled = vuiType
                infoFlow.emitTo(response)
                // Cleared only after success, so a failed advance keeps the user's selections for
                // a retry.
                withContext(mainDispatcher()) { selectedIds.clear() }
                eventFlow2.emitSafely(newStep)
            } catch (e: Exception) {
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) EventViewModel.loadingFlow.emit(null)
            }
        }
    }

    // endregion

    fun chooseBranch(isVui: Boolean) {
        // The BRANCH step picks its successor explicitly, bypassing the default progress-based
        // choice.
        if (isVui) advanceStep(OnboardingStep.BRANCH, OnboardingStep.VUI_WEEKEND)
        else advanceStep(OnboardingStep.BRANCH, OnboardingStep.GUI_HOBBY1)
    }

    /**
     * Empty when no info has been loaded or the info carries no extInfo.
     */
    val extInfo: List<JsonElement> get() = infoFlow.value?.extInfo ?: emptyList()
}
