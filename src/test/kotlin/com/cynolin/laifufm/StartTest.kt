/*
 * Checks where SplashAct sends the user, depending on the stored profile. A blank UserInfo leads
 * to LoginAct showing WelcomeFragment. A logged-in user goes to OnboardingAct while guideFinished
 * is false, and to HomeAct once it is true. Each test writes the profile through
 * UserProfile.updateUser before building SplashAct, then reads the intent Splash asked for from
 * its Robolectric shadow; that activity is only started where the test builds it itself.
 */
package com.cynolin.laifufm

import android.os.Looper
import app.login.WelcomeFragment
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun newProcess() {
        // Each test starts like a new process: no activity of an earlier test is still open.
        BaseActivity.activityStack.clear()
    }

    /**
     * Gives the class name of the activity SplashAct asked to start during setup; if it asked for
     * none, the chained call fails with a null pointer exception.
     */
    private fun startedFromSplash(): String {
        val splash = Robolectric.buildActivity(SplashAct::class.java).setup().get()
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun newUserLandsOnTheWelcomeScreen() {
        UserProfile.updateUser { it.info = UserProfile.UserInfo() }
        val next = Robolectric.buildActivity(SplashAct::class.java).setup().get().let { shadowOf(it).nextStartedActivity }
        assertEquals(LoginAct::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginAct::class.java, next).setup().get()
        // Runs what LoginAct posted to the main looper, so its fragments are in place before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.supportFragmentManager.fragments.any { it is WelcomeFragment })
    }

    @Test
    fun loggedInUserGoesToOnboardingUntilTheGuideIsFinished() {
        UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = 7, token = "t", guideFinished = false) }
        assertEquals(OnboardingAct::class.java.name, startedFromSplash())
        // Same user id and token as above, so guideFinished alone decides between OnboardingAct
        // and HomeAct.
        UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = 7, token = "t", guideFinished = true) }
        assertEquals(HomeAct::class.java.name, startedFromSplash())
    }
}
