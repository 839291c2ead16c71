/*
 * Robolectric tests of background work seen from a full app start. Before each test a fresh phone
 * number logs in by SMS with the code the server recorded, and the guide is marked finished.
 * startHome then runs SplashAct, starts HomeAct with the intent Splash sent, and waits for a
 * HomeFragment with a view. until polls a condition, advancing the main looper's clock in 50 ms
 * steps, and fails the test on timeout. The tests cover the click log and its order, the config
 * tips, the profile refresh, a saved crash shown on the next start, and the file log.
 */
package com.cynolin.laifufm

import android.os.Looper
import android.view.View
import android.widget.TextView
import android.view.ViewGroup
import app.telrelor.TipsHelper
import app.ui.binding.CaseCreateBinding
import app.util.CrashHandler
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.HomeFragment
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.util.FileLogTree
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J115-J135: the services behind the screens, seen from the app's start against the server stand-in. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val state get() = StubbedApp.server.state
    /**
     * A random four-digit suffix gives each test instance a likely unused 11-digit number; for
     * example, 4321 gives "13800004321".
     */
    private val phone = "1380000${(1000..9999).random()}"

    @Before
    fun loggedIn() {
        BaseActivity.activityStack.clear()
        Robolectric.buildActivity(LoginAct::class.java).setup()
        call { SmsAuthApi.sendSmsCode(phone) }
        // Uses the code the server stored for this phone when sendSmsCode ran.
        call { UserProfile.login { SmsAuthApi.verifySmsCode(phone, state.smsCodes.getValue(phone)) } }
        UserProfile.updateUser { it.info = it.info.copy(guideFinished = true) }
        BaseActivity.activityStack.clear() // the login screen is done with
    }

    /** Starts the app from SplashAct and waits for the home cards. */
    private fun startHome(): HomeFragment {
        val splash = Robolectric.buildActivity(SplashAct::class.java).setup().get()
        // nextStartedActivity is the intent SplashAct started, so HomeAct opens with the extras
        // Splash passed.
        val home = Robolectric.buildActivity(HomeAct::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        var frag: HomeFragment? = null
        until("the home cards") {
            // Searches nested child fragment managers as well, and takes only a HomeFragment whose
            // view already exists.
            frag = fragments(home.supportFragmentManager).filterIsInstance<HomeFragment>().firstOrNull { it.view != null }
            frag != null
        }
        return frag!!
    }

    @Test
    fun j118AClickOnAScreenReachesTheClickLog() {
        val frag = startHome()
        // State is read under its own lock because the server side updates it from other threads.
        val before = synchronized(state) { state.clickEvents }
        CaseCreateBinding.bind(frag.requireView()).ivKeyboard2.performClick()
        until("the click in the click log") { synchronized(state) { state.clickEvents } > before }
    }

    @Test
    fun j118ABurstOfClicksLeavesOneEventARequestInTheOrderSent() {
        startHome()
        val marks = listOf("burst-1", "burst-2", "burst-3")
        val seen = synchronized(state) { state.clickLog.size }
        marks.forEach { ClickReporter.reportClickType32(it, 1) }
        // Drops entries logged before the burst and keeps only bodies that contain one of the
        // marks.
        fun bodies() = synchronized(state) { state.clickLog.drop(seen) }.filter { b -> marks.any { it in b } }
        until("the burst in the click log") { bodies().size >= 3 }
        // Each body must hold exactly one mark, since single throws otherwise, and the marks must
        // appear in the order they were sent.
        assertEquals(marks, bodies().map { b -> marks.single { it in b } })
    }

    @Test
    fun j119TheRemoteConfigsTipsComeWithTheHomeScreen() {
        startHome()
        until("the tips of config/get") { "va" in TipsHelper.tipsMapFlow.value }
    }

    @Test
    fun j120TheSessionTakesTheServersProfileOnTheHomeScreen() {
        synchronized(state) { state.users.values.first { it.phone == phone }.nickname = "晚风" }
        UserProfile.setRefreshEnabled(true) // a new process: no refresh in the last minute
        startHome()
        until("the refreshed profile") { UserProfile.userState.value.info.nickname == "晚风" }
    }

    @Test
    fun j124AMainThreadCrashIsSavedAndShownOnTheNextStart() {
        startHome()
        // The process ends after the handler MyApp installed has run; the test stops there instead.
        CrashHandler.setPrevious { _, e -> throw e }
        // Calls the installed default handler directly, as an uncaught crash on the main thread
        // would; runCatching absorbs the rethrow from the previous handler.
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom 124")) }
        BaseActivity.activityStack.clear()
        startHome()
        until("the crash dialog") { ShadowDialog.getLatestDialog()?.let { "boom 124" in texts(it.window!!.decorView).joinToString() } == true }
        // Once the crash dialog has been shown, the saved crash file is expected to be deleted, so
        // the same crash does not appear again.
        assertTrue(!CrashHandler.getCrashFile().exists())
    }

    @Test
    fun j126TheRunIsWrittenToTheFileLog() {
        startHome()
        val log = FileLogTree.readLogFile(RuntimeEnvironment.getApplication()).getOrThrow()
        // FragmentObserver logs "HomeMainFragment ON_RESUME", and FileLogTree writes it with its
        // level letter: Log.DEBUG is 3, and "VVVDIWEA"[3] is 'D'.
        assertTrue(log.lines().any { "HomeMainFragment ON_RESUME" in it })
        // A debug line carries the letter of its level.
        assertTrue(log.lines().any { " D/FragmentObserver: HomeMainFragment ON_RESUME" in it })
    }

    // ----- helpers -----

    private fun toastText(): String = ShadowToast.getLatestToast()?.view?.let { texts(it).joinToString() }
        ?: ShadowToast.getTextOfLatestToast() ?: ""

    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Lists each fragment followed by all fragments nested under it.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    private fun until(what: String, seconds: Int = 30, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            // idleFor moves the looper's clock forward 50 ms and runs tasks that fall due, so
            // delayed posts fire while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { runCatching { block() } }
        until("the call") { job.isCompleted }
        // Unlike call in ApiTest, this throws the block's failure instead of returning it as a
        // Result.
        return job.getCompleted().getOrThrow()
    }
}
