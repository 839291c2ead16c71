/*
 * Robolectric tests that launch SplashAct as a logged-in user, follow it to HomeAct, and exercise
 * the home feed, its cards and the LfExoPlayerManager player against StubbedApp.server.state. A
 * test seeds users, programs or flags in that state under its lock, opens the activities with
 * open(), then polls with until(). until() advances the main looper in step with real time, so
 * background threads and audio progress move together. A player listener records each playback
 * start in played. @Before resets process-wide flows, and @After runs the test's restore hook,
 * stops the player and destroys the activities in reverse order of creation.
 */
package com.cynolin.laifufm

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import android.view.ViewGroup
import android.os.SystemClock
import android.view.View
import androidx.media3.common.Player
import app.ui.binding.CaseCreateBinding
import com.cynolin.laifufm.stub.AlbumRec
import com.cynolin.laifufm.stub.UserRec
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.HomeCardAdapter
import com.cynolin.laifufm.ui.home.HomeFragment
import com.cynolin.laifufm.ui.home.HomeMainFragment
import com.cynolin.laifufm.ui.home.PlaySequenceController
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.SavePlayList
import app.ui.NetworkMonitor
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.ui.bubble.ComposeBottomDialogFragment
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import android.media.AudioTrack
import android.view.MotionEvent
import com.cynolin.laifufm.databinding.ItemHomeCardBinding
import com.cynolin.laifufm.stub.ProgramRec
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration

/** The audio device plays in real time: its head moves only while the track plays, and never past what it was given. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack being shadowed, read for its play state and sample rate.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * Wall-clock milliseconds spent in the playing state since the last flush.
     */
    private var playedMs = 0L
    /**
     * Wall-clock time of the previous head read or play call; the difference from it is the time
     * elapsed.
     */
    private var lastMs = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = System.nanoTime() / 1_000_000
        // Time passes into playedMs only while the track is playing, so a paused track's head
        // stays put.
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs
        lastMs = now
        // The smaller of the default shadow's head and the frames real time allows. For example,
        // 500 ms played at 44100 Hz allows 22050 frames, however much more was written.
        return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1000).toInt()
    }

    @Implementation
    override fun play() { super.play(); lastMs = System.nanoTime() / 1_000_000 }

    /**
     * A flush starts the real-time limit again from zero.
     */
    @Implementation
    override fun flush() { super.flush(); playedMs = 0 }
}

/** The home feed and its player (issue 9), driven from SplashAct against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class])
class HomeJobsTest {
    /**
     * The server's shared data; the tests lock it for every read and write.
     */
    private val state get() = StubbedApp.server.state
    /**
     * Every activity controller built in open(); close() destroys them newest first.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private lateinit var act: HomeAct
    /**
     * Program ids in the order playback started, appended by the listener that open() adds.
     */
    private val played = mutableListOf<Long>()

    /**
     * Undoes a test's changes to the server data or settings. Most setters replace it;
     * albumInOrder wraps the previous hook.
     */
    private var restore: () -> Unit = {}

    @Before
    fun newProcess() {
        // Each test is a fresh install: no saved playlist or hints of an earlier test (only the stand-in's address).
        BaseActivity.activityStack.clear()
        // The saved hints are replaced by defaults, with only devApiBaseDomain carried over, so
        // that the app still reaches the same server.
        LocalData.saveHintFlow.value = LocalData.SaveHint(devApiBaseDomain = LocalData.saveHintFlow.value.devApiBaseDomain)
        LocalData.playListFlow.value = SavePlayList()
        // Resets the shared failure flag, so a failure left over from an earlier test does not
        // carry into this one.
        NetworkMonitor.networkFailed.value = false
    }

    @After
    fun close() {
        // Restore runs first; the player and PlaySequenceController are singletons that outlive
        // the activities, so they are reset explicitly.
        restore()
        LfExoPlayerManager.instanceOrNull()?.player?.stop()
        PlaySequenceController.setCurrentAlbum(null)
        // runCatching keeps one failing teardown from skipping the rest; reversed closes HomeAct
        // before SplashAct.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Runs whatever the teardown posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A user of the stand-in, logged in with the guide finished. */
    private fun loggedIn(): UserRec {
        val u = synchronized(state) {
            // The user gets "139" followed by a random eight-digit number, and the token
            // "tok-<id>" is mapped to its id. UserProfile then stores the same token, so the app's
            // requests act as this user.
            UserRec(state.newId(), "139${(10_000_000..99_999_999).random()}").also {
                it.guideFinished = true
                state.users[it.id] = it
                state.tokens["tok-${it.id}"] = it.id
            }
        }
        UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = u.id, token = "tok-${u.id}", guideFinished = true) }
        return u
    }

    /** Lets [ms] of real and looper time pass. */
    private fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            // Sleeps in 10 ms steps and advances the looper by exactly the real time since the
            // previous step, so pass(300) moves about 300 ms of both clocks.
            Thread.sleep(10)
            // The looper's clock follows real time, in which the app's other threads (list diffs, IO timers) run.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
        }
    }

    private fun until(ms: Long = 20_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // A condition that throws counts as false, so it may use views not yet created. It is
            // polled every 50 ms and checked once more after the deadline.
            if (runCatching(cond).getOrDefault(false)) return true
            pass(50)
        }
        return runCatching(cond).getOrDefault(false)
    }

    /**
     * SplashAct as the logged-in user opens it, to HomeAct with its feed shown. With [lateAnswers] the stand-in answers
     * only once HomeAct is up, as over a real network.
     */
    private fun open(waitForPlay: Boolean = true, lateAnswers: Boolean = false): HomeAct {
        val splash = Robolectric.buildActivity(SplashAct::class.java).also { controllers += it }.setup().get()
        // SplashAct decides where to go; the test follows its started intent, and the cast fails
        // if that is not HomeAct.
        val next = shadowOf(splash).nextStartedActivity
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        // With lateAnswers, the lock on state is held for HomeAct's whole setup, so server work
        // that synchronizes on state waits until the activity is up. Otherwise a fresh object is
        // locked, and nothing waits.
        act = synchronized(if (lateAnswers) state else Any()) {
            Robolectric.buildActivity(cls, next).also { controllers += it }.setup().get() as HomeAct
        }
        // The programs are seconds long: a start is caught as the player reports it, not by polling.
        player.player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) played += playing!!.programId }
        })
        // Catches a start that happened before the listener was added.
        if (player.player.isPlaying) played += playing!!.programId
        if (waitForPlay) assertTrue("no card plays", until(30_000) { played.isNotEmpty() })
        return act
    }

    private val main get() = act.supportFragmentManager.fragments.first { it is HomeMainFragment } as HomeMainFragment
    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id. This lookup
     * expects ids equal to positions, so it finds the current page.
     */
    private val page get() = act.supportFragmentManager.findFragmentByTag("f${main.vb.viewPager.currentItem}") as HomeFragment
    /**
     * Each getter re-evaluates on each use, so the bindings follow page switches.
     */
    private val pageVb get() = CaseCreateBinding.bind(page.requireView())
    private val cards get() = pageVb.viewPager.adapter as HomeCardAdapter
    private val player get() = LfExoPlayerManager.instance()
    private val playing: HomeRecommend? get() = player.currentItem?.recommend

    @Test
    fun j40_theSpeakingHostsShowAsBalls() {
        loggedIn()
        open()
        // Host balls are views added to hostBall once hosts speak.
        assertTrue(until { pageVb.hostBall.childCount > 0 })
    }

    @Test
    fun j45_theDrawerButtonShowsARedDotWhenMyAlbumsStatsChanged() {
        val u = loggedIn()
        synchronized(state) {
            val id = state.newId()
            // An album the user owns, with a play count of 3; the drawer button should show a red
            // dot for it.
            state.albums[id] = AlbumRec(id, "我的专辑", "", 0, ownerId = u.id).also { it.playCount = 3 }
        }
        open(waitForPlay = false)
        assertTrue(until { main.vb.icAlbumStatRed.visibility == View.VISIBLE })
        main.vb.drawerMenu.performClick()
        pass(300)
        // Opening the drawer clears the dot within 300 ms.
        assertEquals(View.GONE, main.vb.icAlbumStatRed.visibility)
    }

    @Test
    fun j23_theNextCardPlaysWhenAProgramEnds() {
        loggedIn()
        open()
        val first = played.first()
        // The card after the first played one in the adapter list. The first two starts must be
        // exactly first then next, so nothing else played in between.
        val next = cards.currentList[cards.currentList.indexOfFirst { it.programId == first } + 1].programId
        assertTrue(until(30_000) { next in played })
        assertEquals(listOf(first, next), played.take(2))
    }

    /** The feed's first program made [seconds] long (a minute), so that its card stays while the test acts on it (until [close]). */
    private fun longFirstProgram(seconds: Int = 60, id: Long = 2001L) = synchronized(state) {
        // getValue throws if the program id is absent. The copy keeps every field but the length,
        // including createdAt, so the feed's order is unchanged.
        val p = state.programs.getValue(id)
        state.programs[p.id] = ProgramRec(p.id, p.name, p.albumId, p.tags, p.shownotes, seconds, p.hostIds, createdAt = p.createdAt)
        // Puts the original record back; this replaces any earlier restore hook.
        restore = { synchronized(state) { state.programs[p.id] = p } }
    }

    private fun card(): ItemHomeCardBinding = ItemHomeCardBinding.bind(
        (pageVb.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pageVb.viewPager.currentItem)!!.itemView
    )

    @Test
    fun j22_theCardPausesResumesAndSeeks() {
        loggedIn()
        longFirstProgram()
        open()
        assertEquals(2001L, played.first())
        card().cardImg.performClick()
        assertTrue("no pause", until { !player.player.isPlaying })
        val at = player.currentPositionMs
        pass(1_000)
        // While paused, the reported position must not move over one second.
        assertEquals(at, player.currentPositionMs)
        card().cardImg.performClick()
        assertTrue("no resume", until { player.player.isPlaying && player.currentPositionMs > at })
        // 75% of the slider's width on the 60 s program is about 45 s, so a position past 30 s
        // proves the seek took effect. The program must still be the same one afterwards.
        touch(card().cardSlider, card().cardSlider.width * 0.75f)
        assertTrue("no seek", until { player.currentPositionMs > 30_000 })
        assertEquals(2001L, playing?.programId)
    }

    @Test
    fun j19_theTopTabsSwitchBetweenDiscoverRecommendAndSubscribe() {
        loggedIn()
        open(waitForPlay = false)
        main.vb.tvPageDiscover.performClick()
        pass(500)
        // Discover hides the recommendation pager and shows the cmpTest view instead; Recommend
        // reverses both.
        assertEquals(View.GONE, main.vb.viewPager.visibility)
        assertEquals(View.VISIBLE, main.vb.cmpTest.visibility)
        main.vb.tvPageRecommend.performClick()
        pass(500)
        assertEquals(View.VISIBLE, main.vb.viewPager.visibility)
        assertEquals(View.GONE, main.vb.cmpTest.visibility)
    }

    private fun pickChannel(name: String) {
        main.vb.tvChannelMenu.performClick()
        // Gives the channel popup 300 ms to show before its row is looked up.
        pass(300)
        popupRow(name).performClick()
    }

    @Test
    fun j20_aChannelPickedInTheMenuShowsItsOwnFeed() {
        loggedIn()
        open(waitForPlay = false)
        pickChannel("科技")
        assertTrue(until { main.vb.viewPager.currentItem == 1 && cards.currentList.isNotEmpty() })
        assertEquals("科技", main.vb.tvChannelMenu.text.toString())
        // Picking the channel moves the pager to page 1. Every card's album, looked up through the
        // server data, must belong to channel 1.
        assertTrue(cards.currentList.all { p -> synchronized(state) { state.albums[state.programs[p.programId]!!.albumId]!!.channelId } == 1 })
    }

    @Test
    fun j21_pagingOnLoadsTheNextPageOfTheFeed() {
        loggedIn()
        open(waitForPlay = false)
        // The first page holds 10 cards. Moving to index 8 must load more cards, and the first
        // eight stay unchanged.
        assertTrue(until { cards.currentList.size == 10 })
        val firstPage = cards.currentList.map { it.programId }
        pageVb.viewPager.currentItem = 8
        assertTrue(until { cards.currentList.size > 10 })
        // The cards already passed stay; the server's next page follows the current one.
        assertEquals(firstPage.take(8), cards.currentList.take(8).map { it.programId })
        assertTrue(cards.currentList.any { it.programId !in firstPage })
    }

    /** The update prompt home shows on reaching its fourth card, if any. */
    private fun updatePromptOnTheFourthCard(): android.app.Dialog? {
        loggedIn()
        open(waitForPlay = false)
        assertTrue(until { cards.currentList.size > 3 })
        // Reaching index 3, the fourth card, is what triggers the update check.
        pageVb.viewPager.currentItem = 3
        pass(1000)
        // The latest dialog counts only if it is showing and contains the update title text.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { d -> d.isShowing && views(d.window!!.decorView).any { (it as? TextView)?.text == "发现新版本" } }
    }

    @Test
    fun j91_anOlderAppIsPromptedToUpdateAndThePromptOpensTheMarket() {
        // The server reports a newer, forced version. A forced prompt must not be cancelable, and
        // its button must start a market intent for the app's own package.
        synchronized(state) { state.latestVersion = "99.0.0"; state.updateForced = true }
        restore = { synchronized(state) { state.latestVersion = "1.0.0"; state.updateForced = false } }
        val prompt = updatePromptOnTheFourthCard()!!
        assertFalse(shadowOf(prompt).isCancelable)
        views(prompt.window!!.decorView).first { (it as? TextView)?.text == "立即更新" }.performClick()
        val market = shadowOf(act).nextStartedActivity
        assertEquals("market://details?id=${act.packageName}", market.dataString)
    }

    @Test
    fun j91_anUpToDateAppGetsNoUpdatePrompt() {
        // With the server's default version, the helper finds no prompt.
        assertEquals(null, updatePromptOnTheFourthCard())
    }

    @Test
    fun j43_aFailedLoadShowsTheReloadBannerThatATapClears() {
        loggedIn()
        open(waitForPlay = false)
        assertTrue(until { cards.currentList.isNotEmpty() })
        val base = LocalData.saveHintFlow.value.devApiBaseDomain
        restore = { LocalData.updateSaveHint { devApiBaseDomain = base } }
        // Port 1 on the loopback address is unreachable, so the channel load that follows fails.
        LocalData.updateSaveHint { devApiBaseDomain = "http://127.0.0.1:1" }
        pickChannel("科技")
        assertTrue("no banner", until { main.vb.cmpReload.visibility == View.VISIBLE })
        // The address is restored before the banner is tapped, so the reload can succeed; close()
        // running restore again only sets the same value.
        restore()
        main.vb.cmpReload.performClick()
        assertTrue("banner stays", until { main.vb.cmpReload.visibility == View.GONE })
    }

    @Test
    fun j31_aHomeStartedMutedIsUnmutedByItsMuteIcon() {
        loggedIn()
        LocalData.updateSaveHint { defaultMuteOnLaunch = true }
        open()
        assertTrue(until { main.vb.ivMute.visibility == View.VISIBLE })
        // Launching muted sets the volume to 0, and the mute icon shows; tapping it sets the
        // volume to 1 and hides the icon.
        assertEquals(0f, player.player.volume)
        main.vb.ivMute.performClick()
        assertTrue(until { main.vb.ivMute.visibility == View.GONE })
        assertEquals(1f, player.player.volume)
    }

    /**
     * Home plays the first card of [channel] (2001 of album 101 on 推荐, 2007 of album 103 on 故事, the last channel page)
     * with its album in order (the card's list icon), the album's oldest program after its three.
     */
    private fun albumInOrder(channel: String? = null): ProgramRec {
        loggedIn()
        // A channel name means the 2007 variant; a null channel means 2001.
        val first = if (channel == null) 2001L else 2007L
        longFirstProgram(id = first)
        // The album's oldest program, listed in the album after its three but at the end of the feed. On 故事 (album 103
        // alone) six programs of another album come before it, so that the feed runs on past the album as on 推荐.
        val other = if (channel == null) null else synchronized(state) { AlbumRec(state.newId(), "晚安", "", 3).also { state.albums[it.id] = it } }
        val added = synchronized(state) {
            // The album's third program serves as the template for tags, shownotes and hosts.
            val p = state.programs.getValue(first + 2)
            // Six 5-second programs of the extra album, made only when a channel is given.
            val others = other?.let { a -> (1..6).map { ProgramRec(state.newId(), "晚安$it", a.id, p.tags, p.shownotes, 5, p.hostIds) } }.orEmpty()
            (others + ProgramRec(state.newId(), "旧节目", p.albumId, p.tags, p.shownotes, 5, p.hostIds, createdAt = p.createdAt - 1000))
                .onEach { state.programs[it.id] = it }
        }
        val oldest = added.last()
        val longFirst = restore
        // Chains the longFirstProgram hook, then removes the added programs and the extra album.
        restore = { longFirst(); synchronized(state) { added.forEach { state.programs.remove(it.id) }; other?.let { state.albums.remove(it.id) } } }
        open()
        if (channel != null) pickChannel(channel)
        // Waits until the long program is both playing and the first card.
        assertTrue(until { playing?.programId == first && cards.currentList.firstOrNull()?.programId == first })
        // Before the list icon is pressed, the oldest program is not among the first four cards.
        assertTrue(cards.currentList.take(4).none { it.programId == oldest.id })
        card().cardPlayList.performClick()
        // After the list icon is pressed, the first four cards are the album's three programs by
        // id, then the oldest.
        assertTrue(until { cards.currentList.take(4).map { it.programId } == listOf(first, first + 1, first + 2, oldest.id) })
        return oldest
    }

    @Test
    fun j33_theCardsListIconPlaysItsAlbumInOrder() {
        albumInOrder()
        assertEquals(2001L, playing?.programId)
    }

    @Test
    @Config(qualifiers = "w393dp-h852dp") // a phone's height: the album page's list shows below its header
    fun j25_j33_aProgramPickedOnTheAlbumPageIsFollowedByTheAlbumsNextProgram() {
        // Opened from the last channel page: the album page opens over it without removing it.
        val oldest = albumInOrder("故事")
        card().cardAlbum.performClick()
        // The album page's row of 小船 (the feed under it shows the title too), then that row's play card.
        var title: View? = null
        assertTrue("album page", until {
            val page = Ui.frags(act.supportFragmentManager).filterIsInstance<app.album.AlbumFrag>().single().requireView()
            title = views(page).firstOrNull { (it as? TextView)?.text == "睡前故事：小船" }
            title != null
        })
        // Walks up from the title to the ancestor whose parent is the RecyclerView, which is the
        // list row.
        val row = generateSequence(title) { it.parent as? View }.first { it.parent is RecyclerView }
        views(row).first { it is com.cynolin.laifufm.ui.album.PlayCardInListView }.performClick()
        // The test expects program 2009 to play from that row.
        assertTrue(until { playing?.programId == 2009L })
        // The id after 2009 in the card list, or null if 2009 is absent or last.
        val after = { cards.currentList.map { it.programId }.let { it.getOrNull(it.indexOf(2009L) + 1) } }
        assertTrue("after 小船: ${after()}", until { after() == oldest.id })
        // A second later the order must still hold, so a later list refresh has not replaced it.
        pass(1000)
        assertEquals(oldest.id, after())
    }

    @Test
    fun j42_aVerticalFeedShowsTheScrollHintOnce() {
        loggedIn()
        // The vertical style with late answers makes the hint appear only after HomeAct is up. It
        // must show, hide again, and leave verticalHint saved as true.
        synchronized(state) { state.scrollStyle = "vertical" }
        restore = { synchronized(state) { state.scrollStyle = null } }
        open(waitForPlay = false, lateAnswers = true)
        assertTrue("no hint", until { main.vb.llVerticalHint.visibility == View.VISIBLE })
        assertTrue(until { main.vb.llVerticalHint.visibility == View.GONE })
        assertTrue(LocalData.saveHintFlow.value.verticalHint)
    }

    @Test
    fun j24_thePlayerReportsTheProgressOfAProgramWhilePlaying() {
        val u = loggedIn()
        longFirstProgram(seconds = 20)
        open()
        // On a 20 s program, the server must record at least 9000 ms of progress for 2001 within
        // 30 s.
        assertTrue(until(30_000) { (synchronized(state) { u.history[2001L] } ?: 0L) >= 9_000 })
    }

    @Test
    fun j44_aTipShownIsReported() {
        val u = loggedIn()
        open(waitForPlay = false)
        assertTrue(until { synchronized(state) { u.tipsReported.isNotEmpty() } })
    }

    // ----- card actions (issue 12) -----

    private fun popupRow(text: String): View {
        // Walks up the parents until a view has click listeners; returns null past the root.
        fun clickable(v: View?): View? = if (v == null || v.hasOnClickListeners()) v else clickable(v.parent as? View)
        // Searches all windows for shown TextViews with exactly this text. The last match belongs
        // to the newest window.
        return windows().flatMap { views(it) }.filter { it is TextView && it.isShown && it.text.toString() == text }.mapNotNull(::clickable).last()
    }

    /** The newest window that shows [text] (popups of earlier tests may still be listed). */
    private fun windowWith(text: String): View {
        until { windows().any { w -> texts(w).any { it.startsWith(text) } } }
        // until's result is ignored; if no window matches, last throws here.
        return windows().last { w -> texts(w).any { it.startsWith(text) } }
    }

    private fun menu(row: String) {
        card().cardMore.performClick()
        pass(300)
        popupRow(row).performClick()
        pass(300)
    }

    @Test
    fun j27_theStarCollectsThenUncollectsTheProgram() {
        val u = loggedIn()
        longFirstProgram()
        open()
        card().cardStar.performClick()
        assertTrue("not collected", until { synchronized(state) { 2001L in u.collects } })
        card().cardStar.performClick()
        assertTrue("still collected", until { synchronized(state) { 2001L !in u.collects } })
    }

    @Test
    fun j28_dislikingACardMovesOnToTheNext() {
        loggedIn()
        longFirstProgram()
        open()
        menu("不喜欢")
        // Disliking skips to the next card: 2002 plays and the pager moves to index 1.
        assertTrue(until { playing?.programId == 2002L && pageVb.viewPager.currentItem == 1 })
    }

    @Test
    fun j30_theSleepTimerPausesThePlayerWhenItFires() {
        loggedIn()
        longFirstProgram()
        open()
        menu("定时关闭")
        popupRow("15分钟").performClick()
        // idleFor advances only the looper clock, so the 15-minute timer runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // The countdown's ticks add no more tips watchers than its first did.
        val watchers = app.telrelor.TipsHelper.tipsMapFlow.subscriptionCount.value
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(13))
        // Fourteen minutes in, the watcher count matches the one taken at one minute, and the
        // player still plays.
        assertEquals(watchers, app.telrelor.TipsHelper.tipsMapFlow.subscriptionCount.value)
        assertTrue(player.player.isPlaying)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // The fifteenth minute fires the timer, which pauses the player.
        assertTrue("still playing", until { !player.player.isPlaying })
    }

    @Test
    fun j32_laterListenIsAddedThenRemovedFromTheMenu() {
        val u = loggedIn()
        longFirstProgram()
        open()
        menu("稍后听")
        assertTrue("not added", until { synchronized(state) { 2001L in u.laterPlay } })
        menu("移出稍后听")
        assertTrue("not removed", until { synchronized(state) { 2001L !in u.laterPlay } })
    }

    @Test
    fun aLaterListenProgramLeavesTheListWhenItEnds() {
        val u = loggedIn()
        longFirstProgram(seconds = 120)
        open()
        menu("稍后听")
        assertTrue("not added", until { synchronized(state) { 2001L in u.laterPlay } })
        // On the 120 s program, seeking to 116 s makes it end within about 4 s. Once another
        // program has started, 2001 must have left laterPlay.
        player.seekToPosition(116_000)
        assertTrue("not removed", until(30_000) { played.size > 1 && synchronized(state) { 2001L !in u.laterPlay } })
    }

    @Test
    fun j29_aSpeedPickedInTheMenuIsAppliedAndSaved() {
        val u = loggedIn()
        longFirstProgram()
        open()
        menu("播放速度")
        popupRow("1.5x").performClick()
        pass(300)
        // The speed applies to the player at once, and the server stores it as the user's
        // playSpeed.
        assertEquals(1.5f, player.player.playbackParameters.speed)
        assertTrue(until { synchronized(state) { u.playSpeed } == 1.5f })
    }

    /**
     * Collects every WebView under the view, depth first.
     */
    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun j34_j35_theTitleOpensShowNotesWhoseTimelineLinkSeeks() {
        loggedIn()
        longFirstProgram()
        open()
        card().cardTitle.performClick()
        pass(500)
        val web = webViews(act.window.decorView).single()
        // The show notes page is loaded as data and must contain the current program's shownotes.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains(playing!!.shownotes))
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("laifu://player/seek?seconds=30")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client must handle the custom seek link itself, returning true, and the player then
        // lands between 30 and 35 s.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertTrue("no seek", until { player.currentPositionMs in 30_000..35_000 })
    }

    /** A finger's tap at ([x], [y]) of [v], for controls that read gestures rather than clicks. */
    private fun touch(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f) {
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point, 50 ms apart, so gesture readers see a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        pass(300)
    }

    @Test
    fun j36_theCardShowsTheSubtitleLineThatItsSwitchHides() {
        loggedIn()
        longFirstProgram()
        open()
        assertTrue(until { texts(pageVb.cmpSubtitle) == listOf("科技早知道") })
        pageVb.ivSubOpen.performClick()
        assertTrue(until { !pageVb.cmpSubtitle.isShown })
        // Hiding the subtitle line also saves isSubOpen as false.
        assertFalse(LocalData.saveHintFlow.value.isSubOpen)
        pageVb.ivSubOpen.performClick()
        assertTrue(until { pageVb.cmpSubtitle.isShown })
    }

    /** The card's subtitle line opened into the subtitle screen, with the bubble menu of the line [text]. */
    private fun subtitleLineMenu(text: String) {
        loggedIn()
        longFirstProgram()
        open()
        assertTrue(until { pageVb.cmpSubtitle.isShown })
        touch(pageVb.cmpSubtitle)
        // The subtitle screen is the newest fragment; its lines must show before one is touched.
        val screen = act.supportFragmentManager.fragments.last().requireView()
        assertTrue(until { texts(screen).containsAll(listOf("科技早知道：人工智能", "本期聊聊「人工智能」。", "感谢收听，我们下期再见。")) })
        val root = views(screen).filterIsInstance<ViewRootForTest>().single()
        val line = root.semanticsOwner.getAllSemanticsNodes(false)
            .single { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // The line's bounds are in root coordinates, so its center is touched on the root's own
        // view.
        touch(root.view, line.boundsInRoot.center.x, line.boundsInRoot.center.y)
    }

    @Test
    fun j37_theSubtitleLineOpensAllLinesAndPlayOnALineSeeksToIt() {
        subtitleLineMenu("感谢收听，我们下期再见。")
        // The player is paused first so that the play action must both seek and resume.
        player.pausePlayback()
        assertTrue(until { !player.player.isPlaying })
        act.click("播放", windowWith("播放"))
        // The third of three lines over a minute starts at 40 s, and a paused player plays from there.
        assertTrue(until { player.currentPositionMs in 40_000..45_000 && player.player.isPlaying })
    }

    @Test
    fun j38_theFullTextChipShowsTheTextAndTranslatePlaysTheEnglishVersion() {
        loggedIn()
        longFirstProgram()
        open()
        assertTrue(until { pageVb.tvFullTxt.isShown })
        pageVb.tvFullTxt.performClick()
        // android.R.id.button1 is the dialog's positive button, which closes the full-text dialog.
        windowWith("科技早知道：人工智能\n本期聊聊「人工智能」。").rootView.findViewById<View>(android.R.id.button1)!!.performClick()
        assertEquals("翻译", pageVb.tvTranslate.text.toString())
        pageVb.tvTranslate.performClick()
        // Translate switches to the program whose name has the "[EN] " prefix and relabels the
        // button. Tapping again returns to the original program within 40 s.
        assertTrue(until { playing?.programName == "[EN] 科技早知道：人工智能" && pageVb.tvTranslate.text.toString() == "显示原文" && player.player.isPlaying })
        pageVb.tvTranslate.performClick()
        assertTrue(until(40_000) { playing?.programName == "科技早知道：人工智能" && pageVb.tvTranslate.text.toString() == "翻译" })
    }

    @Test
    fun j39_theCoffeeCardsChipOpensItsSettingsWhichAreSaved() {
        val u = loggedIn()
        open()
        pickChannel("科技")
        assertTrue(until { cards.currentList.any { it.isCoffee } })
        // Moves the pager to the first coffee card, so its chip shows.
        pageVb.viewPager.currentItem = cards.currentList.indexOfFirst { it.isCoffee }
        assertTrue(until { pageVb.tvDeepDive.isShown })
        pageVb.tvDeepDive.performClick()
        val sheet = windowWith("定制你的科技早咖啡")
        act.click("15", sheet)
        act.click("保存", sheet)
        // The saved choice reaches the server as coffeeDurationIdx 2, and the bottom sheet
        // fragment is gone.
        assertTrue(until { u.coffeeDurationIdx == 2 && act.supportFragmentManager.fragments.none { it is ComposeBottomDialogFragment } })
    }

    @Test
    fun j65_j66_aSharedLineBecomesAnImageOfferedToWeChatOrTheGallery() {
        subtitleLineMenu("感谢收听，我们下期再见。")
        act.click("分享", windowWith("播放"))
        act.click("分享图片", windowWith("分享图片"))
        // The stand-in's image came back: the result sheet offers it to WeChat or the gallery.
        assertTrue(texts(windowWith("保存本地")).containsAll(listOf("微信好友", "朋友圈", "保存本地")))
        act.click("保存本地", windowWith("保存本地"))
        // Ui.toast() serves as the failure message, showing the last toast if the save text never
        // appears.
        assertTrue(Ui.toast(), until { "已保存到相册" in Ui.toast() })
    }
}
