package com.cynolin.laifufm

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.playlist.VoiceInputSheet
import app.ui.binding.CaseCreateBinding
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.HomeFragment
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.ui.voice.VoiceMessenger
import com.cynolin.laifufm.ui.voice.VoiceRecordOverlay
import com.cynolin.laifufm.ui.voice.WsRecvDataMsg
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import kotlin.math.sin

/** J47-J51: talk to the AI host on the home cards, over the voice WebSocket of the server stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class])
class VoiceJobsTest {
    private val state get() = StubbedApp.server.state
    private lateinit var home: HomeAct
    private lateinit var frag: HomeFragment
    private lateinit var vb: CaseCreateBinding
    private val player get() = LfExoPlayerManager.instance()
    /**
     * Filled from an IO coroutine and read on the test thread, so every access locks on the list
     * itself.
     */
    private val got = mutableListOf<WsRecvDataMsg>()
    /**
     * Every activity built here, so closeTheApp can pause, stop and destroy them in reverse order.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /** A subtitle line of the host that reached the app. */
    private fun answered(part: String) = synchronized(got) { got.any { it.header.type == "subtitle" && part in it.payload.convert().textCn } }

    /** A logged-in user who finished the guide starts the app and lands on the home cards. */
    @Before
    fun onTheHomeCards() {
        BaseActivity.activityStack.clear()
        Robolectric.buildActivity(LoginAct::class.java).also { controllers += it }.setup()
        // Appends four random digits to make an 11-digit number, e.g. 13900004821; state.smsCodes
        // is keyed by this string.
        val phone = "1390000${(1000..9999).random()}"
        call { SmsAuthApi.sendSmsCode(phone) }
        call { UserProfile.login { SmsAuthApi.verifySmsCode(phone, state.smsCodes.getValue(phone)) } }
        // With guideFinished true, SplashAct starts HomeAct, as StartTest checks.
        UserProfile.updateUser { it.info = it.info.copy(guideFinished = true) }
        BaseActivity.activityStack.clear() // the login screen is done with
        val splash = Robolectric.buildActivity(SplashAct::class.java).also { controllers += it }.setup().get()
        // HomeAct is built from the very intent SplashAct asked for.
        home = Robolectric.buildActivity(HomeAct::class.java, shadowOf(splash).nextStartedActivity).also { controllers += it }.setup().get()
        until("the home cards") {
            // Searches nested fragments too; the wait goes on until some HomeFragment is resumed.
            frag = fragments(home.supportFragmentManager).filterIsInstance<HomeFragment>().firstOrNull { it.isResumed } ?: return@until false
            true
        }
        // What the voice WebSocket brings the app, from here on.
        CoroutineScope(Dispatchers.IO).launch { VoiceRecordOverlay.voiceEvents().collect { synchronized(got) { got.add(it) } } }
        // Waits until something subscribes to the session's messages, the sign that the collection
        // above is running.
        until("listening") { VoiceMessenger.apiSession().messages.subscriptionCount.value > 0 }
        // Binds to the fragment's existing view rather than inflating a new one.
        vb = CaseCreateBinding.bind(frag.requireView())
    }

    /** The app closes, so no screen of one test still answers the stand-in's messages in the next. */
    @After
    fun closeTheApp() {
        // Drops the tone source that mic() set.
        ShadowAudioRecord.clearSource()
        LfExoPlayerManager.instanceOrNull()?.player?.stop()
        // runCatching keeps one failing controller from stopping the teardown of the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Runs what the teardown posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun j48ATypedMessageReachesTheHostWhoAnswers() {
        type("今天天气不错")
        // Passes once a subtitle message whose Chinese text contains the typed words has arrived.
        until("the host's answer") { answered("今天天气不错") }
    }

    @Test
    fun j49VoiceCommandsDriveThePlayer() {
        // Each command is awaited before the next, so each effect is checked alone.
        say("1.5倍速")
        until("speed 1.5") { player.playbackSpeed == 1.5f }
        say("关闭字幕")
        until("subtitles off") { !LocalData.saveHintFlow.value.isSubOpen }
        say("定时10分钟")
        until("the sleep timer shows") { vb.llTimer.isShown }
    }

    @Test
    fun j47HoldToSpeakReachesTheHostWhoAnswers() {
        mic()
        // 1500 ms of real time, longer than a turn the recorder would count as cancelled.
        hold(speakButton(), 1500)
        until("the recording reached the host") { synchronized(StubbedApp.server.voice.heard) { StubbedApp.server.voice.heard.any { it.startsWith("pcm:") } } }
        until("the host's answer on the card") { texts(vb.cmpSubtitle).any { "我听到了你" in it } }
        // The answer stays until playback goes on (a second of frames later).
        repeat(20) { idle() }
        // The card's texts are the failure message, so a failure shows what the card held.
        assertTrue(texts(vb.cmpSubtitle).toString(), texts(vb.cmpSubtitle).any { "我听到了你" in it })
    }

    @Test
    fun aSilentRecordingGetsTheHostsErrorAsAToast() {
        // No mic() call here, unlike j47, so no tone source is set for the recorder.
        hold(speakButton(), 1500) // the mic gives only silence
        until("the error toast") { "没有听清，请再说一遍" in toasts() }
    }

    @Test
    fun j50AProgramFoundByVoiceLeadsTheRecommendList() {
        say("找一下老街")
        // The found program must be first in the recommend list, not just present.
        until("the found program first") { frag.viewModel.state.recommendList.value.firstOrNull()?.programName == "城市漫步：老街" }
    }

    @Test
    fun j51AProgramMadeByVoiceShowsItsProgressThenPlays() {
        say("做一期海洋的节目")
        until("the progress card") { "节目生成中..." in texts(vb.vaCreate) }
        val made = synchronized(state) { state.programs.values.last { "海洋" in it.name }.id }
        until("the program is made") {
            // Done once the progress card is hidden and the current item is that program with
            // isStreaming false; a null isStreaming does not count.
            !vb.vaCreate.isShown && player.currentItem?.recommend?.let { it.programId == made && it.isStreaming == false } == true
        }
        // Playing and past 500 ms, so playback has actually advanced.
        until("the made program plays") { player.player.isPlaying && player.currentPositionMs > 500 }
        assertEquals(made, player.currentProgramId)
        // The media item's URI ends in the program's id followed by .wav.
        assertTrue(player.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("/$made.wav"))
    }

    // ----- the user's part -----

    /** Types [text] in the keyboard sheet of the home cards and sends it. */
    private fun type(text: String) {
        // Opens the keyboard sheet; it shows as a child fragment of frag.
        vb.ivKeyboard2.performClick()
        lateinit var sheet: VoiceInputSheet
        until("the keyboard sheet") {
            sheet = fragments(frag.childFragmentManager).filterIsInstance<VoiceInputSheet>().firstOrNull() ?: return@until false
            // Waits for the sheet's view as well, since its children are read next.
            sheet.view != null
        }
        // Only direct children of the sheet's root are searched: the first EditText gets the text,
        // and the first clickable ImageView is clicked.
        val root = sheet.requireView() as ViewGroup
        (0 until root.childCount).map(root::getChildAt).filterIsInstance<EditText>().first().setText(text)
        (0 until root.childCount).map(root::getChildAt).filterIsInstance<ImageView>().first { it.isClickable }.performClick()
    }

    /** A spoken command, as the typed path sends it (the WebSocket turn is the same). */
    private fun say(text: String) =
        VoiceMessenger.messageSender().sendText(VoiceMessenger.apiSession(), LfExoPlayerManager.PlayerScene.HomeFrag, text, 2, null, null)

    /** The speak button of the home cards, once it is set up (200 ms after the cards show), with the mic allowed. */
    private fun speakButton(): View {
        // Grants the mic permission before the button is pressed.
        shadowOf(home.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        until("the cards") { (vb.viewPager.adapter?.itemCount ?: 0) > 0 }
        // 10 passes are 500 ms of looper time, past the 200 ms set-up delay after the cards show.
        repeat(10) { idle() }
        return vb.ivSpeak2
    }

    /** Presses [v] for [ms] (real time: the recorder counts a shorter turn as cancelled). */
    private fun hold(v: View, ms: Long) {
        // Down and up share this down time; the up event's time is read again at release.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // A wall-clock deadline: each pass sleeps at least 10 ms, so 1500 ms gives at most 150
        // passes, which is up to 7500 ms of looper time.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) idle()
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** The microphone: a tone, 100 ms of 16-bit PCM a read. */
    private fun mic() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Sleeps 100 ms per read, so the recorder's thread is paced in real time.
        override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(100)
            // Fills size / 2 samples, each a little-endian 16-bit value: low byte first, then high
            // byte. At i = 5, 8000 × sin(1.5) ≈ 7979. One cycle takes about 21 samples (2π / 0.3).
            for (i in 0 until size / 2) {
                val v = (8000 * sin(i * 0.3)).toInt()
                a[off + 2 * i] = v.toByte()
                a[off + 2 * i + 1] = (v shr 8).toByte()
            }
            // Reports the whole buffer as filled; for an odd size, the last byte is left as it
            // was.
            return size
        }
    })

    // ----- reading the screen -----

    private fun texts(v: View): List<String> = when {
        // A hidden view and everything under it give nothing.
        !v.isShown -> emptyList()
        // A Compose host: its texts come from the unmerged semantics tree, not from child views.
        v is ViewRootForTest -> nodeTexts(v.semanticsOwner.unmergedRootSemanticsNode)
        // Unlike the copy in StartApp, blank texts are kept.
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first: each node's own texts come before its children's.
     */
    private fun nodeTexts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { nodeTexts(it) }

    /** Every toast shown so far (a later one may cover the one looked for). */
    private fun toasts(): List<String> = shadowOf(home.application).shownToasts.mapNotNull { (it.view as? TextView)?.text?.toString() }

    /**
     * Depth-first over each fragment and all fragments nested under it.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    /**
     * Checks cond before each pass, so a condition already true costs no idle. The failure message
     * names what was awaited.
     */
    private fun until(what: String, seconds: Int = 30, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            idle()
        }
    }

    /**
     * Runs block on an IO thread while until keeps the main looper turning, so work the call posts
     * to the main thread can still run.
     */
    private fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
        until("the call") { job.isCompleted }
        // Rethrows on the test thread any exception the block threw.
        return job.getCompleted().getOrThrow()
    }
}
