package com.cynolin.laifufm

import android.app.Activity
import android.os.Looper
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration

/** The home feed and its player (issue 9), driven from SplashAct against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val state get() = StubbedApp.server.state
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private lateinit var act: HomeAct
    private val played = mutableListOf<Long>()

    /** The audio device plays in real time: each write takes as long as the sound it holds. */
    private val realTimeAudio = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, format ->
        val frameBytes = format.channelCount * 2
        Thread.sleep(bytes.size * 1000L / (format.sampleRate * frameBytes).coerceAtLeast(1))
    }

    @Before
    fun newProcess() {
        // Each test is a fresh install: no saved playlist or hints of an earlier test (only the stand-in's address).
        BaseActivity.activityStack.clear()
        LocalData.saveHintFlow.value = LocalData.SaveHint(devApiBaseDomain = LocalData.saveHintFlow.value.devApiBaseDomain)
        LocalData.playListFlow.value = SavePlayList()
        NetworkMonitor.networkFailed.value = false
        ShadowAudioTrack.addAudioDataListener(realTimeAudio)
    }

    @After
    fun close() {
        ShadowAudioTrack.removeAudioDataListener(realTimeAudio)
        PlaySequenceController.setCurrentAlbum(null)
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A user of the stand-in, logged in with the guide finished. */
    private fun loggedIn(): UserRec {
        val u = synchronized(state) {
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
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private fun until(ms: Long = 20_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (runCatching(cond).getOrDefault(false)) return true
            pass(50)
        }
        return runCatching(cond).getOrDefault(false)
    }

    /** SplashAct as the logged-in user opens it, to HomeAct with its feed shown. */
    private fun open(waitForPlay: Boolean = true): HomeAct {
        val splash = Robolectric.buildActivity(SplashAct::class.java).also { controllers += it }.setup().get()
        val next = shadowOf(splash).nextStartedActivity
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        act = Robolectric.buildActivity(cls, next).also { controllers += it }.setup().get() as HomeAct
        // The programs are seconds long: a start is caught as the player reports it, not by polling.
        player.player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) played += playing!!.programId }
        })
        if (waitForPlay) assertTrue("no card plays", until(30_000) { played.isNotEmpty() })
        return act
    }

    private val main get() = act.supportFragmentManager.fragments.first { it is HomeMainFragment } as HomeMainFragment
    private val page get() = act.supportFragmentManager.findFragmentByTag("f${main.vb.viewPager.currentItem}") as HomeFragment
    private val pageVb get() = CaseCreateBinding.bind(page.requireView())
    private val cards get() = pageVb.viewPager.adapter as HomeCardAdapter
    private val player get() = LfExoPlayerManager.instance()
    private val playing: HomeRecommend? get() = player.currentItem?.recommend

    @Test
    fun j40_theSpeakingHostsShowAsBalls() {
        loggedIn()
        open()
        assertTrue(until { pageVb.hostBall.childCount > 0 })
    }

    @Test
    fun j45_theDrawerButtonShowsARedDotWhenMyAlbumsStatsChanged() {
        val u = loggedIn()
        synchronized(state) {
            val id = state.newId()
            state.albums[id] = AlbumRec(id, "我的专辑", "", 0, ownerId = u.id).also { it.playCount = 3 }
        }
        open(waitForPlay = false)
        assertTrue(until { main.vb.icAlbumStatRed.visibility == View.VISIBLE })
        main.vb.drawerMenu.performClick()
        pass(300)
        assertEquals(View.GONE, main.vb.icAlbumStatRed.visibility)
    }

    @Test
    fun j23_theNextCardPlaysWhenAProgramEnds() {
        loggedIn()
        open()
        val first = played.first()
        val next = cards.currentList[cards.currentList.indexOfFirst { it.programId == first } + 1].programId
        assertTrue(until(30_000) { next in played })
        assertEquals(listOf(first, next), played.take(2))
    }
}
