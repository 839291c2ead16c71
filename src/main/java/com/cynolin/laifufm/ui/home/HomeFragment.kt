/*
 * Shows a pager of recommended program cards and ties it to the shared LfExoPlayerManager, so that
 * turning to a page plays that card. The fragment marks itself as the owner of playback by passing
 * its hashCode to player.play, and most collectors compare player.playIndex with that hash so that
 * only the owning page reacts. Voice-overlay events are routed by header type: control events go
 * to dispatchPlayerCommand, create events to dispatchProgressMessage, "ra" events to
 * handleCallRecommend, and subtitle, toast and error events to WsMessageDispatcher. Card UI info
 * from the player drives the chips, the subtitle card and the host-name labels, and playSpeaker
 * keeps each host-name label up for three seconds. setupView must run first: it defers setupPager
 * to STARTED, and setupPager builds the lateinit adapter before it starts the collectors and init
 * helpers that use it.
 */
package com.cynolin.laifufm.ui.home

import app.telrelor.HostBallHolder
import app.album.PlayCardController
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import by.kirich1409.viewbindingdelegate.viewBinding
import com.cynolin.laifufm.MyApp
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.AlbumApi
import com.cynolin.laifufm.api.ClickReporter
import app.ui.AppLogger
import app.ui.UpdateDialogHelper
import com.cynolin.laifufm.common.PlayGate
import app.ui.findNewYearBannerTip
import com.cynolin.laifufm.databinding.ItemHomeCardBinding
import app.ui.binding.CaseCreateBinding
import com.cynolin.laifufm.nav.NavEvents
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.ToastUtil
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.getFragmentDrawable
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.ioDispatcher
import app.lifecycle.fragment.launchInViewLifecycleScope
import app.lifecycle.fragment.listenInsets
import app.lifecycle.fragment.mainDispatcher
import app.lifecycle.fragment.pulse
import app.lifecycle.fragment.recyclerView
import app.lifecycle.fragment.removeFromParent
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setDrawables
import app.lifecycle.fragment.setupPagerTransformer
import app.lifecycle.fragment.windowRect
import app.lifecycle.fragment.withOpaqueAlpha
import app.telrelor.HomeSubtitleCard
import app.telrelor.PopupPosition
import app.telrelor.TipsHelper
import app.telrelor.showRecommendMenu
import app.talvinix.toggleTalviNix
import app.shownotes.RenderShownotes
import app.ui.TipKind
import app.ui.UiFactory
import androidx.core.view.ViewCompat
import com.cynolin.laifufm.ui.home.side.AvatarMode
import com.cynolin.laifufm.ui.home.side.toBuddy
import com.google.gson.JsonElement
import app.dialog.AlertBuilder
import com.cynolin.laifufm.util.UserProfile
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.create.PendingProgInfo
import com.cynolin.laifufm.ui.home.side.CoffeeDialogLp
import com.cynolin.laifufm.ui.home.side.GuestAct
import com.cynolin.laifufm.ui.home.side.HomeGuideHelper
import com.cynolin.laifufm.ui.home.side.HostBallView
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.cynolin.laifufm.ui.home.side.SubtitleScreenLp
import com.cynolin.laifufm.ui.sidebar.SidebarAct
import com.cynolin.laifufm.ui.sidebar.SidebarPage
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceMessenger
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import kotlinx.coroutines.flow.filter
import com.cynolin.laifufm.ui.voice.VoiceScene
import com.cynolin.laifufm.ui.voice.BleRecorder
import com.cynolin.laifufm.ui.voice.WsRecvDataMsg
import com.cynolin.laifufm.ui.widget.ComposeBottomDialogLp
import com.cynolin.laifufm.ui.widget.ComposeLpWrap
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.HostInPlay
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.SubtitleObj
import app.audio.parseWsProgInfo
import com.github.dravedor.utils.ui.FrameFragment
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

/**
 * The view is bound through CaseCreateBinding over layout_frag_home, and the view model is scoped
 * to the fragment.
 */
class HomeFragment : FrameFragment(R.layout.layout_frag_home) {
    private val logTag = HomeFragment::class.java.simpleName
    /**
     * A fixed tag written into AppLogger's page-switch log and returned by getTagName, unlike
     * logTag, which comes from the class name.
     */
    private val tagName = "HomeFrag"
    /**
     * Read once when the fragment is built. It sets the pager's orientation and decides whether
     * the host ball comes from the current card's binding or from vb.hostBall.
     */
    private val verticalLayout = HomeAct.verticalMode()
    private val vb by viewBinding(CaseCreateBinding::bind)
    internal val vm: HomeViewModel2 by viewModels()

    /**
     * Set by onRecommendChanged from the item being played. It stays null until the first change,
     * and a change to a different id clears every host-name task.
     */
    private var currentProgramId: Long? = null
    /**
     * Holds the id of the program whose shownotes are open. The card click compares against it, so
     * a second click on the same card closes the shownotes instead of reopening them.
     */
    private var selectedProgramEntity: Long? = null
    /**
     * A ComposeView added to the activity's decor view, not to this fragment's root. Being
     * non-null is the only test for whether shownotes are showing.
     */
    private var shownotesOverlay: View? = null
    /**
     * Assigned in setupPager, which runs only once the view reaches STARTED. onResume can run
     * before that, which is why it checks isInitialized.
     */
    private lateinit var adapter: HomeCardAdapter
    /**
     * The last view that was given the ball click listener, so currentHostBall rebinds only when
     * the view changes.
     */
    private var hostBall: HostBallView? = null
    /**
     * Compose state read inside cmpSubtitle's content, so writing it recomposes the subtitle card.
     * hasSubtitle and isStreaming work the same way.
     */
    private var subtitleObj: SubtitleObj? by mutableStateOf(null)
    private var hasSubtitle by mutableStateOf(false)
    private var isStreaming by mutableStateOf(false)
    /**
     * A plain field recomputed by updateSubtitleVisibility. While it is true, updateHostNames
     * keeps both name labels hidden.
     */
    private var subtitleVisible = false
    /**
     * Assigned in initBottomBar before any click listener or voice overlay uses them.
     */
    private lateinit var viewKeyboard: View
    private lateinit var viewSpeak: View
    private lateinit var viewCreate: View
    /**
     * The program id of the last page handled, updated both when a page plays and when a page is
     * skipped because it already matches the playing program.
     */
    private var lastPageProgramId = 0L
    /**
     * Holds the host-name labels now on screen, at most one task per host id, because playSpeaker
     * removes a host's old task before it adds a new one.
     */
    private val hostNameTasks = mutableListOf<HostNameDisplayTask>()
    /**
     * The last time each host id passed playSpeaker's 3000 ms gate, in milliseconds since the
     * epoch. An id not yet present counts as 0, so its first call always passes.
     */
    private val lastSwitchTimes = LinkedHashMap<Long, Long>()
    /**
     * Records which speakers have already been auto-shown in the current program.
     * clearHostNameTasks empties it when the program changes.
     */
    private val speakerAutoShown = LinkedHashMap<Long, Boolean>()
    /**
     * Tracks whether the names were last allowed to show, so a silent item hides them only once.
     */
    private var hostNamesShown = false

    companion object
    {
        // The page's parts as its collectors (PlayNextFlowCollector, HostBallUpdateCollector, ...) reach them.
        internal fun getAdapter(fragment: HomeFragment): HomeCardAdapter = fragment.adapter
        internal fun getLogTag(fragment: HomeFragment): String = fragment.logTag
        // Goes through currentHostBall, so this call can also rebind the ball's click listener and
        // HostBallHolder.
        internal fun getHostBall(fragment: HomeFragment): HostBallView? = fragment.currentHostBall()
        internal fun onRecommendChanged(fragment: HomeFragment, item: LfExoPlayerManager.PlaybackState) =
            fragment.onRecommendChanged(item)
        // The voice message router (WsMessageDispatcher) reaches the fragment through these.
        fun checkInactive(f: HomeFragment) = f.isNotActiveFragment()
        fun getTagName(f: HomeFragment) = f.tagName
        fun setSubtitleObjStatic(f: HomeFragment, s: SubtitleObj?) { f.subtitleObj = s }
        fun updateSubtitleUiStatic(f: HomeFragment) = f.updateSubtitleVisibility()
        fun handleProgressSync(f: HomeFragment, p: LfExoPlayerManager, m: WsRecvDataMsg) = f.dispatchProgressMessage(p, m)
        fun handlePlayerMessage(f: HomeFragment, p: LfExoPlayerManager, m: WsRecvDataMsg) = f.dispatchPlayerCommand(p, m)
        fun routeCallRecommend(f: HomeFragment, p: LfExoPlayerManager, m: WsRecvDataMsg) = f.handleCallRecommend(p, m)
        // The card's own handlers and collectors (StarClickHandler, ShareClickHandler, BooleanFlagCollector, ...).
        fun hideHostNamesStatic(f: HomeFragment) = f.hideHostNames()
        fun onClickShareStatic(f: HomeFragment, item: HomeRecommend) = f.shareRecommend(item)
        fun onClickStarStatic(f: HomeFragment, item: HomeRecommend) = f.collectRecommend(item)
        fun getCurrentProgramId(f: HomeFragment) = f.currentProgramId
    }

    /**
     * Pairs the pager with the timer row for helpers that need only those two views.
     */
    internal class PagerBinding(val pager: ViewPager2, val llTimer: LinearLayout)
    /**
     * Builds a new PagerBinding on every read, so the value always reflects the current view
     * binding.
     */
    internal val binding2: PagerBinding get() = PagerBinding(vb.viewPager, vb.llTimer)
    internal val viewModel: HomeViewModel2 get() = vm
    internal val lastPageId: Long get() = lastPageProgramId
    /**
     * Goes straight to onPageChanged, with the same channel check and the same playback side
     * effects as a page swipe.
     */
    internal fun onPageSelected2(pos: Int, item: HomeRecommend) = onPageChanged(pos, item)

    /**
     * Returns null for Gson objects, arrays and JsonNull. For a primitive it returns the text
     * form, so a JSON 15 and a JSON "15" both give "15".
     */
    private val JsonElement.str: String? get() = takeIf { it.isJsonPrimitive }?.asString

    /**
     * Each action that is handled returns at the end of its branch. A value that is missing or
     * cannot be parsed returns early without any feedback. Only actions absent from the when reach
     * the toast after it.
     */
    private fun dispatchPlayerCommand(player: LfExoPlayerManager, message: WsRecvDataMsg) {
        val value = message.payload.value
        when (message.payload.action) {
            "seek_backward" -> {
                // A value of "15" becomes seekBy(-15), and a non-numeric value drops the command.
                val seconds = value.str?.toLongOrNull() ?: return
                player.seekBy(-seconds)
                return
            }
            "cancel_album_continue_play" -> {
                // Passing null ends album continue-play, the same as the pager's sequence toggle
                // does when an album is already in sequence.
                PlaySequenceController.setCurrentAlbum(null)
                return
            }
            "cancel_timer" -> {
                vm.cancelSleepTimer()
                return
            }
            "set_volume" -> {
                val volume = value.str?.toFloatOrNull() ?: return
                player.setSystemVolume(volume)
                return
            }
            "next_track" -> {
                // Reports code 1 for a change driven by a command, while the pager callback
                // reports code 2 after a user drag.
                ClickReporter.reportChannelChange(1)
                player.advance()
                return
            }
            "subscribe_album" -> {
                // The handler is captured on the main thread before the work moves to the IO
                // dispatcher.
                val onError = exceptionHandler
                viewLifecycleScope.launch(ioDispatcher()) {
                    try {
                        // The album id comes from the value's text if it parses as a number, then
                        // from the view model's current item, and otherwise the command stops.
                        // runCatching absorbs the exception thrown for a non-primitive value.
                        val albumId = runCatching { value.asString.toLong() }.getOrNull()
                            ?: vm.currentItem?.recommend?.albumId
                            ?: return@launch
                        // An id of 0 is treated as meaning no album.
                        if (albumId == 0L) return@launch
                        AlbumApi.setSubscribe(albumId, true)
                        // Switches back to the main dispatcher because the toast touches the UI.
                        withContext(mainDispatcher()) {
                            ToastUtil.show(UiFactory.normalToast(R.string.subscribe_success))
                        }
                    } catch (e: Exception) {
                        // Rethrows if the coroutine has been cancelled, so a cancellation is never
                        // passed to onError as a failure.
                        ensureActive()
                        onError(e)
                    }
                }
                return
            }
            "seek_forward" -> {
                val seconds = value.str?.toLongOrNull() ?: return
                player.seekBy(seconds)
                return
            }
            "open_playlist" -> {
                ActivityUtils.startActivity(requireContext(), SidebarAct::class, SidebarPage.LaterListen, null)
                return
            }
            "like" -> {
                // Reuses the create button's click handler, so its guest-mask and guide checks
                // apply to this command as well.
                viewCreate.performClick()
                return
            }
            "play" -> {
                player.resumePlayback()
                return
            }
            "pause" -> {
                player.pausePlayback()
                return
            }
            "share" -> {
                // Called with no argument, so the share dialog uses vm.currentProgramId and a
                // private flag of false.
                shareRecommend()
                return
            }
            "set_playback_speed" -> {
                val speed = value.str?.toFloatOrNull() ?: return
                player.changeSpeed(speed)
                return
            }
            "disable_subtitles" -> {
                // Only the stored flag changes here; the saveHintFlow collector in
                // observeCardPlayUiInfo then updates the icon and the subtitle visibility.
                LocalData.updateSaveHint { isSubOpen = false }
                return
            }
            "previous_track" -> {
                player.previousTrack()
                return
            }
            "switch_language" -> {
                // Goes through the translate chip's handler, which shows a toast when there is no
                // translate target and does nothing when the player has no card info.
                vb.tvTranslate.performClick()
                return
            }
            "add_to_playlist" -> {
                // The value must be a number that identifies an item the player already holds;
                // otherwise the command is ignored.
                val recommendId = runCatching { value.asLong }.getOrNull() ?: return
                val item = player.getItemState(recommendId) ?: return
                val recommend = item.recommend
                if (recommend != null) {
                    toggleTalviNix(recommend)
                }
                return
            }
            "custom_create" -> {
                vm.launchHostActivity()
                return
            }
            "set_timer" -> {
                val seconds = value.str?.toIntOrNull() ?: return
                // Integer division turns seconds into minutes, so 90 gives 1 and 59 gives 0.
                // Playback is then resumed.
                vm.startSleepTimer(seconds / 60)
                player.resumePlayback()
                return
            }
            "collect" -> {
                // collectRecommend ignores its argument and toggles the view model's current item.
                collectRecommend()
                return
            }
            "enable_subtitles" -> {
                LocalData.updateSaveHint { isSubOpen = true }
                return
            }
            "open_gui_coffee" -> {
                navigate(ComposeBottomDialogLp(CoffeeDialogLp))
                return
            }
            "album_continue_play" -> {
                // If neither the value nor the current item yields an id, null is passed, the same
                // value that cancel_album_continue_play sends.
                val albumId = runCatching { value.asLong }.getOrNull()
                    ?: vm.currentItem?.recommend?.albumId
                PlaySequenceController.setCurrentAlbum(albumId)
                return
            }
            "navigate" -> {
                val position = value.str?.toLongOrNull() ?: return
                // Unlike the seek branches, this seeks to an absolute position rather than by an
                // offset.
                player.seekToPosition(position)
                return
            }
        }
        ToastUtil.show(UiFactory.normalToastText("todo: ${message.payload.action}"))
    }

    @Suppress("UNUSED_PARAMETER")
    private fun dispatchProgressMessage(player: LfExoPlayerManager, message: WsRecvDataMsg) {
        val progressId = runCatching { message.payload.value.asString.toLong() }.getOrNull() ?: return
        val info = message.payload.parseWsProgInfo()
        // When the payload has no program info, its tips text is shown as a toast if present, and
        // creation still starts with null info.
        if (info == null) {
            val tips = message.payload.tips
            if (tips != null) {
                ToastUtil.show(UiFactory.normalToastText(tips))
            }
        }
        // A missing remain value is passed as -1.
        vm.getRecommendList().startCreate(progressId, true, message.payload.remain ?: -1L, info)
    }

    /**
     * Pauses playback, emits the query on HomeController.callRecommendFlow (which setupPager
     * collects into the recommend channel), and then waits up to waitTimeMs, or 10000 ms by
     * default, for the first result. Playback resumes only on a false result or a timeout.
     */
    private fun handleCallRecommend(player: LfExoPlayerManager, message: WsRecvDataMsg) {
        val value = message.payload.value
        if (message.payload.action == "call_recommend") {
            val recommend = value.asString
            val waitTime = message.payload.waitTimeMs ?: 10000L
            viewLifecycleScope.launch {
                withContext(mainDispatcher()) {
                    player.pausePlayback()
                }
                HomeController.callRecommendFlow.emit(recommend)
                // Wait for the recommend result, treating a timeout as failure
                val succeeded = withTimeoutOrNull(waitTime) {
                    HomeController.recommendResultFlow.first()
                } ?: false
                withContext(mainDispatcher()) {
                    if (!succeeded) {
                        player.resumePlayback()
                    }
                }
            }
        }
    }

    /**
     * Runs for each player snapshot while this fragment owns playback. Auto-show happens once per
     * speaker per program; a ball click can still show a speaker's name again later through
     * onHostBallClick.
     */
    private fun onRecommendChanged(item: LfExoPlayerManager.PlaybackState) {
        val lastId = currentProgramId
        // A different program id ends all current name tasks and clears the per-program maps
        // before the new id is stored.
        if (lastId != null && lastId != item.recommend.programId) {
            clearHostNameTasks()
        }
        currentProgramId = item.recommend.programId
        // A silent item hides the names only if they were shown, then returns before any speaker
        // lookup.
        if (item.isSilent) {
            if (hostNamesShown) {
                hideHostNames()
            }
            hostNamesShown = false
            return
        }
        hostNamesShown = true
        val speakerDataMap = item.recommend.speakerDataMap
        if (speakerDataMap.isNotEmpty()) {
            // With no speaker at the current position the method returns, but hostNamesShown has
            // already been set to true.
            val speakerId = item.speakerIdAtPosition() ?: return
            val host = speakerDataMap[speakerId]
            if (host != null && !speakerAutoShown.getOrDefault(speakerId, false)) {
                speakerAutoShown[speakerId] = true
                playSpeaker(speakerId, host, HostRole.AUTO)
            }
        }
    }

    private fun updateSubtitleVisibility() {
        // The subtitle icon shows whenever subtitles exist, but the card needs the user's
        // isSubOpen setting as well. The host ball is dimmed exactly while the card shows.
        subtitleVisible = LocalData.saveHintFlow.value.isSubOpen && subtitleObj != null
        vb.ivSubOpen.isVisible = subtitleObj != null
        vb.cmpSubtitle.isVisible = subtitleVisible
        vb.hostBall.setDimmed(subtitleVisible)
    }

    private fun initBottomBar() {
        // mutate() gives this view its own drawable state, so recoloring it cannot change other
        // views that share the same background. A background that is not a GradientDrawable is
        // replaced by a new one.
        val speakBg = (vb.ivSpeak2.background as? GradientDrawable) ?: GradientDrawable()
        speakBg.mutate()
        speakBg.setColor(vb.ivSpeak2.context.resolveColor(R.color.home_btn_bg))
        speakBg.cornerRadius = 60.dpToPx().asFloat()
        vb.ivSpeak2.background = speakBg

        val loveBg = (vb.ivLove2.background as? GradientDrawable) ?: GradientDrawable()
        loveBg.mutate()
        loveBg.setColor(vb.ivLove2.context.resolveColor(R.color.home_btn_bg))
        loveBg.cornerRadius = 60.dpToPx().asFloat()
        vb.ivLove2.background = loveBg

        val panelBg = (vb.bgBottom.background as? GradientDrawable) ?: GradientDrawable()
        panelBg.mutate()
        panelBg.setColor(getColorRes(R.color.home_panel_bg))
        val radius = 20.dpToPx().toFloat()
        // The eight values are x and y radii for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top corners get the 20 dp radius.
        panelBg.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        vb.bgBottom.background = panelBg

        // These fields must be set before observeVoice and dispatchPlayerCommand use viewSpeak and
        // viewCreate.
        viewKeyboard = vb.ivKeyboard2
        viewSpeak = vb.ivSpeak2
        viewCreate = vb.ivLove2

        // Shows the trimmed voice hint text, or the default string when the hint is null or blank.
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            TipsHelper.hintContextFlow.collect { contex ->
                val defaultText = getString(R.string.home_speak_default)
                val voiceText = contex.voiceText?.trim()?.toString() ?: ""
                vb.ivSpeak2.text = if (voiceText.isNotEmpty()) voiceText else defaultText
            }
        }
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            // When a banner tip is present, the create button switches to fixed opaque colors and
            // the banner icon shows; otherwise the theme colors return.
            TipsHelper.tipsMapFlow.collect { tips ->
                val tipsItem = tips.findNewYearBannerTip()
                val targetColor = if (tipsItem == null) getColorRes(R.color.home_btn_bg) else withOpaqueAlpha(13712166)
                val bg = (vb.ivLove2.background as? GradientDrawable) ?: GradientDrawable()
                bg.mutate()
                bg.setColor(targetColor)
                bg.cornerRadius = 60.dpToPx().asFloat()
                vb.ivLove2.background = bg
                vb.ivLove2.setTextColor(if (tipsItem == null) getColorRes(R.color.home_btn_text) else withOpaqueAlpha(16777215))
                vb.ivNewYear.isVisible = tipsItem != null
            }
        }

        vb.groupBottomVertical.isVisible = true
        vb.groupBottomHorizontal.isVisible = false

        // While the guest mask shows, a tap only dismisses it; while the home guide is active, the
        // tap is ignored.
        viewCreate.setOnClickListener {
            if (GuestAct.isShown()) {
                GuestAct.dismiss(requireActivity())
                return@setOnClickListener
            }
            if (HomeGuideHelper.isActive()) return@setOnClickListener
            vm.launchHostActivity()
            ClickReporter.reportCoffeeClick()
        }
        // Opens the keyboard input sheet for the HomeGui scene.
        viewKeyboard.setOnClickListener {
            if (GuestAct.isShown()) {
                GuestAct.dismiss(requireActivity())
                return@setOnClickListener
            }
            HomeKeyboardBottomLp(VoiceScene.HomeGui).show(childFragmentManager)
            ClickReporter.reportSpeedClick(1)
        }

        // The view's own guideline: insets can reach the view of a page already removed, whose vb throws.
        val guideline = vb.guideline
        // Keeps the guideline 12 dp above the navigation bar. For example, a 66 px bar at 3x
        // density gives an end of 66 + 36 = 102 px.
        vb.root.listenInsets(false, WindowInsetsCompat.Type.navigationBars()) { insets ->
            guideline.setGuidelineEnd(insets.bottom + 12.dpToPx())
        }
    }

    /**
     * The order matters. The launch entry is selected first, then the adapter is built and
     * attached, and only then do the page callback and collectors start, followed by the init
     * helpers that need the adapter.
     */
    private fun setupPager() {
        vm.onPageSelected(getLaunchParams<HomeLp>().entry)

        // One lambda serves two adapter slots. A streaming card only shows a toast, a second click
        // on the open card closes its shownotes, and any other click replaces the shownotes with
        // this card's.
        val onCardClick: (HomeRecommend) -> Unit = { item ->
            if (item.isStreaming == true) {
                UiFactory.normalToastText("\u751f\u6210\u5b8c\u6210\u540e\u53ef\u67e5\u770b\u8282\u76ee\u8be6\u60c5").show(this)
            } else if (isShownotesShown() && selectedProgramEntity == item.programId) {
                hideShownotesIfVisible()
                setSelectedProgram(null)
            } else {
                showShownotes(item)
                setSelectedProgram(item.programId)
            }
        }
        // The album lambda opens AlbumLp unless the guest mask shows or the card is still
        // streaming. The menu lambda's callback advances the pager by one page.
        adapter = HomeCardAdapter(
            this,
            verticalLayout,
            ::collectRecommend,
            ::shareRecommend,
            onCardClick,
            { item ->
                if (GuestAct.isShown()) {
                    GuestAct.dismiss(requireActivity())
                } else if (item.isStreaming == true) {
                    UiFactory.normalToastText("\u751f\u6210\u5b8c\u6210\u540e\u53ef\u8fdb\u5165\u67e5\u770b").show(this)
                } else {
                    navigate(AlbumLp(item.albumId, true, 1, item.isOwnProgram))
                }
            },
            { item, v ->
                if (GuestAct.isShown()) {
                    GuestAct.dismiss(requireActivity())
                } else {
                    showRecommendMenu(item, v) {
                        ClickReporter.menuClick()
                        // The animated move triggers onPageSelected, which plays the next card.
                        vb.viewPager.setCurrentItem(vb.viewPager.currentItem + 1, true)
                    }
                }
            },
            onCardClick,
            { first, after ->
                if (GuestAct.isShown()) {
                    GuestAct.dismiss(requireActivity())
                } else {
                    // Toggles continue-play for the card's album and reports the new state. The
                    // after callback runs only when the guest mask was not showing.
                    if (PlaySequenceController.isInSequence(first)) {
                        PlaySequenceController.setCurrentAlbum(null)
                        ClickReporter.reportAlbumContinueToggle(first.programId, false)
                    } else {
                        PlaySequenceController.setCurrentAlbum(first.albumId)
                        ClickReporter.reportAlbumContinueToggle(first.programId, true)
                    }
                    after()
                }
            }
        )
        vb.viewPager.adapter = adapter
        vb.viewPager.recyclerView.setHasFixedSize(true)

        // In vertical mode each card carries its own host ball (see currentHostBall), so the
        // shared one is hidden.
        if (verticalLayout) {
            vb.viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
            vb.hostBall.isVisible = false
        } else {
            vb.viewPager.setupPagerTransformer(15, 20)
            val compositePageTransformer = CompositePageTransformer()
            compositePageTransformer.addTransformer(MarginPageTransformer(15.dpToPx()))
            val minScale = 0.8f
            // Scales only the card content vertically. Position 0 gives scaleY 1, position ±0.5
            // gives 0.9, and position ±1 or beyond shrinks it toward 0.8.
            compositePageTransformer.addTransformer { page, position ->
                val ratio = 1 - abs(position)
                (page as? ViewGroup)?.findViewById<View>(R.id.cardContent)?.scaleY =
                    minScale + ratio * (1 - minScale)
            }
            vb.viewPager.setPageTransformer(compositePageTransformer)
        }

        // The fragment's hash is its playback identity: the player's playIndex equals this hash
        // exactly when this page owns playback.
        val fragHash = hashCode()
        val player = LfExoPlayerManager.instance()
        vb.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Tells a user drag apart from a programmatic setCurrentItem, so that only drags are
            // reported as a channel change.
            private var userScrolled = false
            private var lastPosition = 0

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    userScrolled = true
                }
            }

            // Always closes the shownotes. If the selected card is already the program this
            // fragment is playing, only the id is recorded, so playback is not restarted;
            // otherwise onPageChanged plays the card.
            override fun onPageSelected(position: Int) {
                if (userScrolled) {
                    userScrolled = false
                    if (lastPosition != position) {
                        ClickReporter.reportChannelChange(2)
                    }
                }
                lastPosition = position
                hideShownotesIfVisible()
                // A position past the end of the current list is ignored.
                val item = adapter.currentList.getOrNull(position) ?: return
                if (player.playIndex == fragHash) {
                    val playing = player.currentItem?.recommend
                    if (playing != null && playing.programId == item.programId) {
                        lastPageProgramId = item.programId
                        return
                    }
                }
                onPageChanged(position, item)
            }
        })

        // The end of a program (and advance / previousTrack) moves this page's pager on or back.
        viewLifecycleScope.launchWhenCreated { PlayNextFlowCoroutine(player, this@HomeFragment, fragHash)(this) }
        // The program's sound level drives the speaking-host balls.
        viewLifecycleScope.launchWhenCreated { player.amplitudeFlow.collect(HostBallUpdateCollector(fragHash, player, this@HomeFragment)) }
        // A program opened from a deep link is handed to this page's list once this page plays.
        viewLifecycleScope.launchWhenCreated { player.snapshotFlow.first { player.playIndex == fragHash }; RouteCollectJob(this@HomeFragment)(this) }
        // The content the AI host asked for (call_recommend) becomes the recommend channel's list.
        viewLifecycleScope.launchWhenCreated { HomeController.callRecommendFlow.collect(SearchFlowCollector(vm.getHomeState())) }
        // A program picked in another list while home is open plays here, after the current card; one of the album
        // playing in order restarts the album's sequence around it.
        viewLifecycleScope.launchWhenCreated {
            PlayCardController.flow.collect {
                // Only the fragment that owns playback inserts the picked program.
                if (!isNotActiveFragment()) vm.getHomeState().paging.playProgram(it)
            }
        }
        // Every player snapshot taken while this page owns playback feeds the host-name logic.
        viewLifecycleScope.launchWhenCreated {
            player.snapshotFlow.collect {
                val item = player.currentItem
                if (player.playIndex == fragHash && item != null) {
                    onRecommendChanged(item)
                }
            }
        }
        viewLifecycleOwner.repeatOnLifecycleOwner {
            // Call-recommend events are handled only by the owning page.
            VoiceRecordOverlay.voiceEvents().filter { it.header.type == "ra" }.collect { msg ->
                if (player.playIndex == fragHash) {
                    handleCallRecommend(player, msg)
                }
            }
        }
        viewLifecycleOwner.repeatOnLifecycleOwner {
            // Unlike the "ra" route, control commands are not gated on playIndex.
            VoiceRecordOverlay.voiceEvents().filter { it.header.type == "control" }.collect { msg -> dispatchPlayerCommand(player, msg) }
        }
        viewLifecycleOwner.repeatOnLifecycleOwner {
            // The host's subtitle lines, toasts and errors go through the fuller router.
            VoiceRecordOverlay.voiceEvents().filter { it.header.type in setOf("subtitle", "toast", "error") }
                .collect(WsMessageDispatcher(this@HomeFragment))
        }
        // The channel's card index flow is handled by HomeRecommendIndexCollector.
        viewLifecycleScope.launchWhenCreated {
            vm.getHomeState().cardIndexFlow.collect(HomeRecommendIndexCollector(this@HomeFragment))
        }
        // Each emission replaces the whole card list (as the orphan ListSubmitCollector did).
        viewLifecycleScope.launchWhenCreated {
            vm.getHomeState().recommendList.collect { adapter.submitList(it) }
        }
        viewLifecycleScope.launchWhenCreated {
            // Any change to the user profile redraws the cards' playing state.
            UserProfile.userState.collect { adapter.refreshPlaying() }
        }

        // These helpers run after the adapter exists, because several of their collectors call it.
        initBottomBar()
        observeVaCreate()
        observeVoice()
        observeHostBall()
        observeCardPlayUiInfo(player, adapter)
        observeTimer()
        observeOutsideTouch()
    }

    private fun isStreamingNow(): Boolean = isStreaming

    private fun isShownotesShown(): Boolean = shownotesOverlay != null

    /**
     * Wires the chips under the card to the player's current card info and collects that info to
     * update the chips, the rive animations and the subtitle state.
     */
    private fun observeCardPlayUiInfo(player: LfExoPlayerManager, cardAdapter: HomeCardAdapter) {
        vb.tvDeepDive.setOnClickListener {
            // Stores coffeeShowCount 9 locally and syncs it on the IO dispatcher, then opens the
            // coffee dialog without waiting for the sync.
            LocalData.updateSaveHint { coffeeShowCount = 9 }
            val onError = exceptionHandler
            viewLifecycleScope.launch(ioDispatcher()) {
                try {
                    LocalData.syncSaveHint()
                } catch (e: Exception) {
                    ensureActive()
                    onError(e)
                }
            }
            ClickReporter.reportCAFinishClick()
            navigate(ComposeBottomDialogLp(CoffeeDialogLp))
        }
        vb.tvFullTxt.setOnClickListener {
            // Does nothing unless the player has card info and that info carries full text.
            val info = player.currentCardPlayUiInfo() ?: return@setOnClickListener
            val fullText = info.fullText ?: return@setOnClickListener
            vm.getHomeState().showFullText(fullText)
        }
        vb.tvTranslate.setOnClickListener { view ->
            val info = player.currentCardPlayUiInfo() ?: return@setOnClickListener
            val target = info.translateTarget
            if (target == null) {
                ToastUtil.show(UiFactory.normalToast(R.string.translate_unavailable))
                return@setOnClickListener
            }
            // The toggle receives the current translated state, and the report and chip label
            // follow from that value.
            vm.getHomeState().toggleTranslate(target, info.isTranslated)
            ClickReporter.languageSwitch(info.isTranslated)
            view.pulse()
        }

        // Ignored unless this fragment owns playback. It toggles the paging sequence and redraws
        // the cards' playing state.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            PlaySequenceController.sequenceFlow.collect {
                if (isNotActiveFragment()) return@collect
                vm.getHomeState().paging.toggleSequence()
                cardAdapter.refreshPlaying()
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            player.cardPlayUiInfoFlow.collect { info ->
                if (info.fragHash != this@HomeFragment.hashCode()) return@collect
                cardAdapter.refreshPlaying()
                // The deep-dive chip needs both the coffee flag and the configurable flag on the
                // playing recommend.
                vb.tvDeepDive.isVisible = player.currentItem?.recommend?.isCoffee == true &&
                    player.currentItem?.recommend?.isPersonalTechMcConfigurable == true
                // Checking the left animation's state first means play or pause is called only
                // when the state actually changes.
                if (player.isPlayerPlaying && !vb.riveLeft.isPlaying) {
                    vb.riveLeft.play()
                    vb.riveRight.play()
                } else if (!player.isPlayerPlaying && vb.riveLeft.isPlaying) {
                    vb.riveLeft.pause()
                    vb.riveRight.pause()
                }
                if (vb.tvDeepDive.isVisible) {
                    TipsHelper.showTipIfAllowed(
                        vb.tvDeepDive,
                        TipKind.CoffeeCustom,
                        this@HomeFragment,
                        PopupPosition(true, 48.dpToPx()),
                        35
                    )
                }
                vb.tvFullTxt.isVisible = info.fullText != null
                if (vb.tvFullTxt.isVisible) {
                    vb.tvFullTxt.text = info.fullTextLabel
                    // The icon depends on whether the label equals one fixed string.
                    vb.tvFullTxt.setDrawables(
                        getFragmentDrawable(
                            if (info.fullTextLabel == "\u4e2d\u6587\u5168\u6587") R.drawable.ic_full_txt_cn
                            else R.drawable.ic_full_txt_en
                        )
                    )
                }
                if (info.translateTarget == null) {
                    vb.tvTranslate.isVisible = false
                } else {
                    vb.tvTranslate.setText(
                        if (info.isTranslated) R.string.show_original_text else R.string.translate_text
                    )
                    vb.tvTranslate.isVisible = true
                    TipsHelper.showTipIfAllowed(vb.tvTranslate, TipKind.TRANSLATE, this@HomeFragment, PopupPosition(true))
                }
                // Writing these state fields recomposes the subtitle card before the visibility is
                // recomputed.
                subtitleObj = info.subtitleObj
                hasSubtitle = LfExoPlayerManager.instance().currentItem?.recommend?.subtitleUrl != null
                isStreaming = LfExoPlayerManager.instance().currentItem?.recommend?.isStreaming == true
                updateSubtitleVisibility()
            }
        }

        // The composition is disposed together with the view tree's lifecycle.
        vb.cmpSubtitle.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        vb.cmpSubtitle.setContent {
            val immersive by HomeAct.immersiveFlow.collectAsState()
            // The player's currentProgramId is what gets passed as the position argument.
            val position = player.currentProgramId
            HomeSubtitleCard(
                subtitleObj,
                hasSubtitle,
                {
                    // The subtitle screen opens only when the program is not streaming and has a
                    // subtitle object, with the host ball set to idle first; otherwise a toast is
                    // shown.
                    val streaming = player.currentItem?.recommend?.isStreaming == true
                    if (!streaming && player.currentItem?.recommend?.subtitleObj != null) {
                        vb.hostBall.updateBallModes(AvatarMode.IdleMode, null)
                        navigate(ComposeLpWrap(SubtitleScreenLp))
                        ClickReporter.reportSubtitleClick()
                    } else {
                        ToastUtil.show(UiFactory.normalToastText("\u751f\u6210\u5b8c\u6210\u540e\u53ef\u8fdb\u5165\u5b57\u5e55\u8be6\u60c5"))
                    }
                },
                position,
                immersive,
                isStreamingNow()
            )
        }

        // The icon and the card's visibility both follow the stored setting, including changes
        // made by voice commands.
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            LocalData.saveHintFlow.collect { hint ->
                vb.ivSubOpen.setImageResource(if (hint.isSubOpen) R.drawable.ic_sub_open else R.drawable.ic_sub_close)
                updateSubtitleVisibility()
            }
        }
        vb.ivSubOpen.setOnClickListener {
            LocalData.updateSaveHint {
                // The report runs inside the update block, so it sends the new value.
                isSubOpen = !isSubOpen
                ClickReporter.reportSubtitleToggle(isSubOpen)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saves the playlist when leaving the page; what "current" means is decided by the home
        // state.
        vm.getHomeState().savePlaylistIfCurrent()
    }

    override fun onResume() {
        super.onResume()
        // Pending program info is consumed once: it is cleared before creation starts, so a later
        // resume does not repeat it.
        val pending = PendingProgInfo.info
        if (pending != null) {
            PendingProgInfo.info = null
            vm.getRecommendList().startCreate(-1L, true, info = pending)
        }
        val player = LfExoPlayerManager.instance()
        val recommend = player.currentItem?.recommend
        if (recommend != null) {
            // Resumes the player's item under this fragment's hash, then moves the pager to that
            // program without animation if it is in the list.
            player.playIfNeeded(hashCode(), recommend)
            // The adapter may not exist yet, because setupPager waits for STARTED.
            if (::adapter.isInitialized) {
                val index = adapter.currentList.indexOfFirst { it.programId == recommend.programId }
                if (index >= 0 && vb.viewPager.currentItem != index) {
                    vb.viewPager.setCurrentItem(index, false)
                }
            }
        } else {
            // With no item in the player, the view model's current item is played instead, if it
            // has one.
            val current = vm.currentItem?.recommend
            if (current != null) {
                player.playIfNeeded(hashCode(), current)
            }
        }
    }

    private fun observeVoice() {
        // Everything in this block waits for the recommends to be collected and then for a further
        // 200 ms, so the guide, collectors and voice overlay start only once cards exist.
        launchInViewLifecycleScope {
            vm.getHomeState().collectRecommendsSuspend()
            delay(200L)
            viewLifecycleScope.launchWhenCreated {
                vm.getHomeState().loadGuide()
            }
            viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                TipsHelper.guideFlow.collect { updateHostNames() }
            }
            viewLifecycleOwner.repeatOnLifecycleOwner {
                vm.getHomeState().refreshFlow.collect { adapter.refreshPlaying() }
            }
            viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
                TipsHelper.tipsMapFlow.collect { tips -> vb.ivNewYear.isVisible = tips.findNewYearBannerTip() != null }
            }
            val act = requireActivity() as? HomeAct
            if (act != null) {
                // The voice overlay is attached to the speak button only when the host activity is
                // HomeAct.
                VoiceRecordOverlay(LfExoPlayerManager.PlayerScene.HomeFrag, viewSpeak, act.navigator, 5, VoiceScene.HomeVui)
            }
            if (GuestAct.isShown()) {
                // Set after the overlay is built, so while the guest mask shows, this listener
                // replaces any listener set earlier.
                viewSpeak.setOnClickListener { GuestAct.dismiss(requireActivity()) }
            }
            TipsHelper.setHomeShownAt(System.currentTimeMillis())
        }
        viewLifecycleScope.launchWhenCreated {
            vm.getHomeState().toastFlow.collect { text -> UiFactory.normalToastText(text).show(this@HomeFragment) }
        }
        viewLifecycleScope.launchWhenCreated {
            // Any back event closes the shownotes.
            NavEvents.backFlow.collect { hideShownotesIfVisible() }
        }
    }

    /**
     * A null countdown hides the timer row. Otherwise the seconds show as mm:ss, so 125 shows as
     * "02:05".
     */
    private fun observeTimer() {
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            var tipsCollector: Job? = null
            vm.getSleepCountdown().collect { seconds ->
                if (seconds == null) {
                    vb.llTimer.isVisible = false
                } else {
                    vb.llTimer.isVisible = true
                    val minutes = seconds / 60
                    val rest = seconds % 60
                    vb.tvTimer.text = String.format("%02d:%02d", minutes, rest)
                    // The color collector starts once per STARTED run, because tipsCollector is
                    // local to the repeat block.
                    if (tipsCollector == null) tipsCollector = launch {
                        TipsHelper.tipsMapFlow.collect { tips ->
                            vb.tvTimer.setTextColor(
                                if (tips.findNewYearBannerTip() == null) getColorRes(R.color.home_btn_text) else withOpaqueAlpha(16777215)
                            )
                        }
                    }
                }
            }
        }
        vb.llTimer.setOnClickListener { showCancelTimerDialog() }
    }

    /**
     * When the recorder is waiting for a response, the ball shows listening mode with the avatar
     * of the speaker now playing, whose host entry may be null.
     */
    private fun observeHostBall() {
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            BleRecorder.stateFlow.collect { state ->
                if (isNotActiveFragment()) return@collect
                val item = LfExoPlayerManager.instance().currentItem
                val host: HostInPlay? = item?.recommend?.speakerDataMap?.get(item.speakerId)
                val avatar = host.toBuddy()
                if (state.newState == BleRecorder.RecordState.WaitResp) {
                    currentHostBall()?.updateBallModes(AvatarMode.ListeningMode, avatar)
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            // Microphone volume drives the ball, but only on the owning page and only while the
            // player has an item.
            VoiceMessenger.messageSender().amplitudeFlow.collect { volume ->
                if (isNotActiveFragment()) return@collect
                val ball = currentHostBall()
                if (ball != null) {
                    val item = LfExoPlayerManager.instance().currentItem ?: return@collect
                    ball.bindVoiceItem(volume, item)
                }
            }
        }
        viewLifecycleScope.launchWhenCreated {
            // Styles the three chips alike: a 32 dp radius with a 1 dp stroke.
            val views = arrayOf(vb.tvTranslate, vb.tvDeepDive, vb.tvFullTxt)
            for (view in views) {
                val bg = (view.background as? GradientDrawable) ?: GradientDrawable()
                bg.mutate()
                bg.setColor(view.context.resolveColor(R.color.chip_bg))
                bg.cornerRadius = 32.dpToPx().asFloat()
                bg.setStroke(1.dpToPx(), getColorRes(R.color.chip_stroke))
                view.background = bg
            }
            // Visibility of the chips before the voice session hid them
            var lastVisible = views.map { it.isVisible }
            // Each busy signal snapshots the chips' visibility and hides them; when the signal
            // clears, the snapshot is restored.
            VoiceRecordOverlay.speakingFlow.collect { busy ->
                if (busy) {
                    lastVisible = views.map { it.isVisible }
                    views.forEach { it.isVisible = false }
                } else {
                    views.forEachIndexed { index, view -> view.isVisible = lastVisible[index] }
                }
            }
        }
    }

    /**
     * A click always reports the switch, then shows the host's name through playSpeaker with role
     * CLICK if the playing item knows that host.
     */
    private fun onHostBallClick(hostId: Long) {
        ClickReporter.apiHostSwitch(hostId.toString())
        val item = LfExoPlayerManager.instance().currentItem ?: return
        val host = item.recommend.speakerDataMap[hostId] ?: return
        playSpeaker(hostId, host, HostRole.CLICK)
    }

    private fun shareRecommend(recommend: HomeRecommend? = null) {
        // With no recommend given, the view model's program id is shared and the private flag is
        // false.
        val viewProgramId = recommend?.programId ?: vm.currentProgramId
        val isPrivate = recommend?.isOwnPrivate ?: false
        if (GuestAct.isShown()) {
            GuestAct.dismiss(requireActivity())
            return
        }
        navigate(ShareDialogLp(viewProgramId, flag = isPrivate))
    }

    override fun setupView() {
        // Sets the first guideline position from the insets already on the window, or 0 if there
        // are none, before initBottomBar's inset listener takes over.
        vb.guideline.setGuidelineEnd((ViewCompat.getRootWindowInsets(requireActivity().window.decorView)?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0) + 12.dpToPx())
        // setupPager is deferred until the view lifecycle reaches STARTED.
        viewLifecycleScope.launchWhenStarted { setupPager() }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun collectRecommend(recommend: HomeRecommend? = null) {
        // While the guest mask shows, the tap only dismisses it.
        if (GuestAct.isShown()) {
            GuestAct.dismiss(requireActivity())
            return
        }
        vm.toggleCollect()
    }

    private fun addShownotesOverlay(recommend: HomeRecommend) {
        // With the root reaching the window bottom, this margin puts the overlay 6 dp above the
        // card-top guideline. For example, a root bottom of 2400, a guideline top of 1800 and 6 dp
        // at 18 px give a margin of 618, so the overlay ends at 1782.
        val bottomMargin = vb.root.windowRect.bottom - vb.guidelineCardTop.windowRect.top + 6.dpToPx()
        val rootView = requireActivity().window.decorView as ViewGroup
        val shownotesView = ComposeView(requireContext())
        val bg = (shownotesView.background as? GradientDrawable) ?: GradientDrawable()
        bg.mutate()
        bg.setColor(shownotesView.context.resolveColor(R.color.card_bg))
        bg.cornerRadius = 20.dpToPx().asFloat()
        shownotesView.background = bg
        shownotesView.elevation = 4.dpToPx().toFloat()
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            (vb.root.height * 0.62).toInt()
        )
        params.gravity = Gravity.BOTTOM
        params.setMargins(35.dpToPx(), 0, 35.dpToPx(), bottomMargin)
        shownotesView.layoutParams = params
        shownotesView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        shownotesView.setContent {
            // Keying on the program id restarts the shownotes composition whenever the program
            // changes.
            key(recommend.programId) {
                RenderShownotes(recommend)
            }
        }
        shownotesOverlay = shownotesView
        rootView.addView(shownotesView)
    }

    /**
     * Cancels every pending label job, resets the per-program switch times and auto-show marks,
     * and hides both labels.
     */
    private fun clearHostNameTasks() {
        for (task in hostNameTasks) {
            task.job.cancel()
        }
        hostNameTasks.clear()
        lastSwitchTimes.clear()
        speakerAutoShown.clear()
        hideHostNames()
    }

    private fun removeShownotesOverlay() {
        shownotesOverlay?.removeFromParent()
        shownotesOverlay = null
    }

    /**
     * Compares this fragment's hash with the player's playIndex.
     */
    private fun isNotActiveFragment(): Boolean {
        return hashCode() != LfExoPlayerManager.instance().playIndex
    }

    /**
     * Tries the playing program first, then the pager's current card, then the first card in the
     * list; an id of 0 counts as absent. An empty list gives null.
     */
    private fun resolveCurrentProgramId(): Long? {
        val playingId = LfExoPlayerManager.instance().currentItem?.recommend?.programId
        if (playingId != null && playingId != 0L) {
            return playingId
        }
        // Reads the adapter and the pager, so it needs setupPager to have run.
        val pageItem = adapter.currentList.getOrNull(vb.viewPager.currentItem)
        if (pageItem != null) {
            val programId = pageItem.programId
            if (programId != 0L) {
                return programId
            }
        }
        return adapter.currentList.firstOrNull { it.programId != 0L }?.programId
    }

    private fun hideShownotesIfVisible() {
        // Also clears the selected program, so the card loses its pending mark.
        if (isShownotesShown()) {
            removeShownotesOverlay()
            setSelectedProgram(null)
        }
    }

    /**
     * A touch outside both the overlay and the current card's shownotes trigger closes the
     * shownotes. The trigger is excluded so that the card click's own toggle handles taps on it.
     */
    private fun observeOutsideTouch() {
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            HomeAct.touchDownFlow.collect { point ->
                val overlayRect = shownotesOverlay?.windowRect ?: Rect()
                val x = point.first.toInt()
                val y = point.second.toInt()
                if (!overlayRect.contains(x, y) && !getPageRect().contains(x, y)) {
                    hideShownotesIfVisible()
                }
            }
        }
    }

    /**
     * The pager's first child is its RecyclerView. If the current holder or its trigger is not
     * laid out, the empty Rect returned here contains no point.
     */
    private fun getPageRect(): Rect {
        val pos = vb.viewPager.currentItem
        val recycler = vb.viewPager.getChildAt(0) as? RecyclerView
        val itemView = recycler?.findViewHolderForAdapterPosition(pos)?.itemView
        val trigger = itemView?.findViewById<TextView>(R.id.tvShownotes)
        if (trigger != null) {
            val location = IntArray(2)
            trigger.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            return Rect(left, top, trigger.width + left, trigger.height + top)
        }
        return Rect()
    }

    private fun currentHostBall(): HostBallView? {
        // In vertical mode the ball comes from the current card's binding, which may be null.
        val view = if (verticalLayout) {
            (adapter.currentBinding() as ItemHomeCardBinding?)?.hostBall
        } else {
            vb.hostBall
        }
        // A new view gets the click listener and is registered in HostBallHolder; an unchanged
        // view is returned as it is.
        if (view != null && view != hostBall) {
            view.setOnBallClick { hostId -> onHostBallClick(hostId) }
            hostBall = view
            HostBallHolder.set(view)
        }
        return view
    }

    private fun showCancelTimerDialog() {
        val builder = AlertBuilder(requireActivity(), R.style.AppDialog)
        builder.setTitle(R.string.cancel_timer_title)
        builder.setMessage(R.string.cancel_timer_message)
        // Only the confirm button cancels the sleep timer; both buttons close the dialog.
        builder.setPositiveButton(R.string.confirm) { dialog, _ ->
            vm.cancelSleepTimer()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun showShownotes(recommend: HomeRecommend) {
        // The play click is reported only when the shownotes open from a closed state, while the
        // recommend click is reported on every open.
        val wasShown = isShownotesShown()
        removeShownotesOverlay()
        addShownotesOverlay(recommend)
        if (!wasShown) {
            ClickReporter.homePlayClick(recommend)
        }
        ClickReporter.homeRecommendClick(recommend)
    }

    private fun onPageChanged(pos: Int, item: HomeRecommend) {
        // Only the page of the channel shown plays; the other channel pages load behind it.
        if (HomeViewModel3.getCardIdxFlow().value != vm.getHomeState().channelId) return
        val player = LfExoPlayerManager.instance()
        val fragHash = hashCode()
        val fromPid = lastPageProgramId
        AppLogger.logInfo(
            tagName,
            "PROGRAM_PAGE_SWITCH appFg=${MyApp.inForeground} pos=$pos toPid=${item.programId}" +
                " fromPid=$fromPid exoPlaying=${player.isPlayerPlaying} fragHash=$fragHash"
        )
        // The id is recorded before playback starts, so the log line above still shows the
        // previous id as fromPid.
        lastPageProgramId = item.programId
        // Playing under this fragment's hash makes this page the owner, which every playIndex
        // check then relies on.
        player.play(fragHash, item)
        vm.playRecommend(pos, item)
        HomeGuideHelper.onRecommendItem(item, this, vb)
        // Reaching any page past the first runs the guide cleanup.
        if (pos > 0) {
            HomeGuideHelper.invokeCleanup()
        }
        GuestAct.updateMask(this, vb, pos)
        // The gate may pause the card right after it starts.
        if (PlayGate.shouldPause(this)) {
            player.pausePlayback()
        }
        // Reaching page index 3 in home shows the pending app-update prompt, if any.
        if (pos == 3 && requireActivity() is HomeAct) {
            UpdateDialogHelper.showUpdatePrompt(this)
        }
    }

    /**
     * A host passes only if more than 3000 ms have passed since its last switch. For example, a
     * switch at t=0 ignores calls at 2000 and accepts one at 3500. An accepted call replaces the
     * host's old task with a job that removes it after 3000 ms and refreshes the labels.
     */
    private fun playSpeaker(hostId: Long, host: HostInPlay, source: HostRole) {
        val now = System.currentTimeMillis()
        val lastTime = lastSwitchTimes[hostId] ?: 0L
        if (now - lastTime > 3000L) {
            val oldTask = hostNameTasks.firstOrNull { it.hostId == hostId }
            // An automatic show also yields to a task for the same host started within the last
            // 3000 ms; a click skips this check.
            if (oldTask != null && source == HostRole.AUTO && now - oldTask.startTime <= 3000L) {
                return
            }
            lastSwitchTimes[hostId] = now
            if (oldTask != null) {
                oldTask.job.cancel()
                hostNameTasks.remove(oldTask)
            }
            val job = viewLifecycleScope.launch {
                delay(3000L)
                hostNameTasks.removeAll { it.hostId == hostId }
                updateHostNames()
            }
            hostNameTasks.add(HostNameDisplayTask(hostId, host.hostName, now, job))
            updateHostNames()
        }
    }

    private fun hideHostNames() {
        vb.tvHostName1.isVisible = false
        vb.tvHostName2.isVisible = false
    }

    /**
     * Marks the card through the adapter and redraws it, so the open shownotes card stays
     * highlighted.
     */
    private fun setSelectedProgram(programId: Long?) {
        selectedProgramEntity = programId
        adapter.setPendingId(programId)
        adapter.refreshPlaying()
    }

    /**
     * Routes "create" voice events into program creation and binds the creation view to the
     * recommend list's state, results and lifecycle.
     */
    private fun observeVaCreate() {
        viewLifecycleScope.launchWhenCreated {
            VoiceRecordOverlay.voiceEvents().filter { it.header.type == "create" }.collect { msg ->
                dispatchProgressMessage(LfExoPlayerManager.instance(), msg)
            }
        }
        vm.getRecommendList().observeLifecycle(this, vb.vaCreate)
        viewLifecycleScope.launchWhenCreated {
            // The nested launch runs only while the view lifecycle is resumed, inside a job
            // started once the view is created.
            viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                HomeAct.cardEventFlow.collect { hideShownotesIfVisible() }
            }
        }
        viewLifecycleScope.launchWhenCreated {
            viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                vm.getRecommendList().state.collect { progress -> vb.vaCreate.bindProgress(progress) }
            }
        }
        viewLifecycleScope.launchWhenCreated {
            viewLifecycleOwner.lifecycleScope.launchWhenResumed {
                vm.getRecommendList().resultFlow.collect { adapter.refreshPlaying() }
            }
        }
        // Jumps without animation to the created card's index when there is one; otherwise moves
        // to the next page with animation.
        vb.vaCreate.onPlay = { progress ->
            val targetIndex = progress?.createCardIdx
            if (targetIndex != null) {
                vb.viewPager.setCurrentItem(targetIndex, false)
            } else {
                vb.viewPager.setCurrentItem(vb.viewPager.currentItem + 1, true)
            }
        }
    }

    /**
     * The first two keys of the playing item's speaker map define the two label slots. For
     * example, with keys 7 and 9 and a task only for 9, label 1 hides and label 2 shows host 9's
     * name. A single host centers label 1 at a bias of 0.5, and several hosts move it to 0.35.
     */
    private fun updateHostNames() {
        val speakerDataMap = LfExoPlayerManager.instance().currentItem?.recommend?.speakerDataMap
        if (speakerDataMap != null && speakerDataMap.isNotEmpty()) {
            val hostIds = speakerDataMap.keys.toList()
            val isMulti = hostIds.size > 1
            val firstTask = hostNameTasks.firstOrNull { hostIds.indexOf(it.hostId) == 0 }
            val secondTask = if (isMulti) {
                hostNameTasks.firstOrNull { hostIds.indexOf(it.hostId) == 1 }
            } else {
                null
            }
            val params = vb.tvHostName1.layoutParams as ConstraintLayout.LayoutParams
            params.horizontalBias = if (!isMulti) 0.5f else 0.35f
            vb.tvHostName1.layoutParams = params
            if (firstTask != null) {
                vb.tvHostName1.text = firstTask.hostName
                vb.tvHostName1.isVisible = !subtitleVisible
            } else {
                vb.tvHostName1.isVisible = false
            }
            if (secondTask != null) {
                vb.tvHostName2.text = secondTask.hostName
                vb.tvHostName2.isVisible = !subtitleVisible
                return
            }
            vb.tvHostName2.isVisible = false
            return
        }
        vb.tvHostName1.isVisible = false
        vb.tvHostName2.isVisible = false
    }

    /**
     * One timed host-name label, whose job removes it three seconds after startTime.
     */
    data class HostNameDisplayTask(
        val hostId: Long,
        val hostName: String,
        val startTime: Long,
        val job: Job
    )

    /**
     * The two roles differ only in the extra recent-task check that AUTO gets in playSpeaker.
     */
    enum class HostRole {
        CLICK,
        AUTO
    }
}
