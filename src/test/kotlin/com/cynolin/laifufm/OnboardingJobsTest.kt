/*
 * Walks a newly created user through the onboarding wizard from SplashAct, checking what each step
 * sends to StubbedApp.server's state. The @Before method registers the user and token, logs the
 * device in, and follows SplashAct into OnboardingAct until the name step shows. Tests then act on
 * the current step, which is the last OnboardingStepFragment, by finding its TextViews, EditText
 * and ImageViews, and clicking, typing or pressing. After each action they wait in until, which
 * turns the main looper until the next step or a server change appears, and fails with the current
 * step and the toasts shown so far.
 */
package com.cynolin.laifufm

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.onboarding.BranchStepFragment
import app.onboarding.FinStepFragment
import app.onboarding.HobbyStep
import app.onboarding.HobbyStep2
import app.onboarding.NameStep
import app.onboarding.OnboardingStepFragment
import app.onboarding.VoiceCreateStep
import app.onboarding.VoicePlanStep
import app.onboarding.VoiceWeekendStep
import com.cynolin.laifufm.stub.UserRec
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The onboarding wizard (J11-J16) as a new user logged in through the server stand-in goes through it from SplashAct. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    private val state get() = StubbedApp.server.state
    private lateinit var user: UserRec
    private lateinit var act: OnboardingAct

    @Before
    fun newUserOpensTheApp() {
        // Starts from an empty activity stack so that SplashAct's routing and the profile update
        // don't meet an earlier test's screens.
        BaseActivity.activityStack.clear()
        // The phone is "139" plus a number from 10_000_000 to 19_999_999, always eight digits; an
        // id of 42 gives "13910000042".
        user = UserRec(state.newId(), "139" + (10_000_000 + state.newId() % 10_000_000))
        state.users[user.id] = user
        state.tokens["tok-${user.id}"] = user.id
        // In a fresh JVM a user-state listener throws here and the crash handler then fails on the empty activity
        // stack (open fault, see the issue); the user is saved before the listeners run.
        runCatching { UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = user.id, token = "tok-${user.id}") } }
        // SplashAct must have started OnboardingAct for this user, since the cast fails otherwise.
        act = follow(Robolectric.buildActivity(SplashAct::class.java).setup().get()) as OnboardingAct
        until { step() is NameStep && title() == "你好，我是小来。我该怎么称呼你？" }
    }

    /** Opens the activity [from] started, as the system would. */
    private fun follow(from: Activity): Activity {
        // Unlike the shared follow helper, this one does not wait, so the activity must already
        // have been started.
        val next = shadowOf(from).nextStartedActivity!!
        return Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next)
            .setup().get()
    }

    /** Turns the main looper until [cond] holds (the app calls the stand-in off the main thread). */
    private fun until(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // The main clock moves with real time, so the app's delays on the main thread run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A condition that throws fails the test at once, with no retry.
            if (cond()) return
            Thread.sleep(20)
        }
        // The timeout message names the current step's class and lists the toasts, which is
        // usually where a refused submit shows.
        throw AssertionError("timed out on ${step()?.javaClass?.simpleName}, toasts ${toasts()}")
    }

    /**
     * The newest step fragment is the last one added, so earlier steps still held by the manager
     * are skipped.
     */
    private fun step() = act.supportFragmentManager.fragments.lastOrNull { it is OnboardingStepFragment } as OnboardingStepFragment?

    private fun <T : View> views(type: Class<T>, v: View = step()!!.requireView()): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { views(type, v.getChildAt(it)) } else emptyList())

    /**
     * The title is taken to be the step's first TextView in tree order.
     */
    private fun title() = views(TextView::class.java).firstOrNull()?.text?.toString()
    private fun text(s: String) = views(TextView::class.java).first { it.text == s }
    /**
     * The next button is taken to be the step's last ImageView in tree order.
     */
    private fun next() = views(ImageView::class.java).last().performClick()

    private fun enterName(name: String) {
        views(EditText::class.java).single().setText(name)
        next()
        until { step() is BranchStepFragment }
    }

    /** Texts of every toast shown so far (a later toast may cover the one a step shows). */
    private fun toasts() = shadowOf(act.application).shownToasts.mapNotNull { (it.view as? TextView)?.text?.toString() } +
        listOfNotNull(ShadowToast.getTextOfLatestToast())

    /** Presses the hold-to-talk button of a voice step for a second (a shorter press counts as cancelled), then lets go. */
    private fun holdToTalk() {
        val icon = views(ImageView::class.java).single()
        val t = SystemClock.uptimeMillis()
        val x = icon.width / 2f
        // Both touch events use the icon's half-width for x and y, and share downTime t, so they
        // form one gesture.
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, x, 0))
        // A real sleep of 1.2 s makes the press last more than a second in wall time, not just in
        // the event times.
        Thread.sleep(1200)
        icon.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, x, 0))
    }

    @Test
    fun j12TheNameIsCutToTenCharactersAndSubmitted() {
        // The 12-character name is expected to be cut to its first 10 characters, both in
        // onboarding answer 1 and in the nickname.
        enterName("一二三四五六七八九十十一")
        assertEquals(listOf("一二三四五六七八九十"), user.onboarding[1])
        assertEquals("一二三四五六七八九十", user.nickname)
        assertEquals("想怎么告诉我你的喜好？", title())
    }

    @Test
    fun j13VoiceNeedsTheMicrophoneTapDoesNot() {
        enterName("小明")
        // Refused: a toast, and the wizard stays on the branch.
        text("好的，语音回答").let { it.parent as View }.performClick()
        val request = shadowOf(act).lastRequestedPermission!!
        assertEquals(RECORD_AUDIO, request.requestedPermissions.single())
        // Denial is delivered straight to the activity's callback, as the permission dialog would
        // deliver it.
        act.onRequestPermissionsResult(request.requestCode, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Gets 20 s because the denial toast may appear only after delays on the main thread.
        until(20_000) { "此功能需要权限才能使用" in toasts() }
        assertTrue(step() is BranchStepFragment)
        // Granted: the voice steps; tap: the chips.
        shadowOf(act.application).grantPermissions(RECORD_AUDIO)
        text("好的，语音回答").let { it.parent as View }.performClick()
        until { step() is VoiceWeekendStep && title() == "周末你一般怎么过？" }
        // Reaching the voice steps records no answer yet under key 3.
        assertTrue(user.onboarding[3] == null)
    }

    @Test
    fun j14HobbyChipsThenTheSkippableSecondPage() {
        enterName("小明")
        text("不了，点选就好").let { it.parent as View }.performClick()
        until { step() is HobbyStep && title() == "你对哪些话题感兴趣？" }
        text("科技").performClick()
        text("音乐").performClick()
        // Clicking 科技 a second time clears it again, so only one topic goes to the next step.
        text("科技").performClick()
        next()
        until { step() is HobbyStep2 && title() == "还有这些呢？" }
        // The first hobby page's answer is stored under key 5 when next is pressed.
        assertEquals(listOf("5"), user.onboarding[5])
        text("跳过").performClick()
        until { step() is FinStepFragment }
        // Skipping the second page stores 都不感兴趣 as its answer.
        assertEquals(listOf("都不感兴趣"), user.onboarding[6])
    }

    @Test
    fun j15ThreeSpokenAnswersThenTheFinish() {
        shadowOf(act.application).grantPermissions(RECORD_AUDIO)
        enterName("小明")
        text("好的，语音回答").let { it.parent as View }.performClick()
        until { step() is VoiceWeekendStep && title() == "周末你一般怎么过？" }
        holdToTalk()
        until { step() is VoicePlanStep && title() == "最近有什么计划吗？" }
        holdToTalk()
        until { step() is VoiceCreateStep && title() == "我来为你做一期节目吧。" }
        holdToTalk()
        until { step() is FinStepFragment }
        // After the three voice steps, answer 14 is an empty list and the server marks the guide
        // finished.
        assertEquals(emptyList<String>(), user.onboarding[14])
        assertTrue(user.guideFinished)
    }

    @Test
    fun j16TheTapPathEndsOnHomeWithTheFirstProgramMadeAndTheGuideFinished() {
        enterName("小明")
        text("不了，点选就好").let { it.parent as View }.performClick()
        until { step() is HobbyStep }
        text("故事").performClick()
        next()
        until { step() is HobbyStep2 }
        text("旅行").performClick()
        next()
        until { step() is FinStepFragment && title() == "小明，都准备好了，开始收听吧！" }
        // The first program is made for the user (program/poll) and shown as ready.
        until { synchronized(state) { state.programs.values.any { it.ownerId == user.id } } && step()!!.viewModel.stateStore.state.value.isComplete() }
        text("开始收听").let { it.parent as View }.performClick()
        until { shadowOf(act).peekNextStartedActivity() != null }
        val home = follow(act)
        assertTrue(home is HomeAct)
        until { UserProfile.isGuideFinished }
        // The stack is cleared so that a fresh SplashAct decides on its own; with the guide
        // finished, it is expected to go straight to HomeAct.
        BaseActivity.activityStack.clear()
        assertEquals(HomeAct::class.java.name,
            shadowOf(Robolectric.buildActivity(SplashAct::class.java).setup().get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun aSubmitRefusedForAnExpiredSessionKeepsTheStepAndGoesToLogin() {
        // Dropping the token makes the server refuse the name submit, as an expired session would.
        state.tokens.remove("tok-${user.id}")
        views(EditText::class.java).single().setText("小明")
        next()
        until { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(LoginAct::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(step() is NameStep)
        // A refused submit must leave no answer on the server and must keep the name step open.
        assertTrue(user.onboarding.isEmpty())
    }

    @Test
    fun j11TheWizardPlaysEachStepsAudioUnderAnAvatarAProgressBarAndASoundToggle() {
        val player = act.player.player
        until { player.currentMediaItem != null }
        // The first step is expected to play onboarding-1.wav from the server's base URL.
        assertEquals("${state.baseUrl}/static/audio/onboarding-1.wav", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        val root = act.window.decorView
        // The progress bar starts at 1 on the first step.
        assertEquals(1, views(LinearProgressIndicator::class.java, root).single().progress)
        assertTrue(views(app.rive.runtime.kotlin.RiveAnimationView::class.java, root).isNotEmpty())
        // The sound toggle is found as a clickable ImageView outside the step's own view tree, so
        // the step's next button is not picked.
        views(ImageView::class.java, root).first { it.hasOnClickListeners() && step()!!.requireView() !in generateSequence(it.parent as View?) { p -> p.parent as? View } }
            .performClick()
        // One click on the toggle is expected to mute the player, setting its volume to 0.
        assertEquals(0f, player.volume)
    }
}
