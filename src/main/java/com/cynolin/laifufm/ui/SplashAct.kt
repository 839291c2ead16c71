/*
 * Splash activity that decides, once per instance, where a launch leads and then finishes itself.
 * The system splash is installed with a keep-on-screen condition that is always true, so this
 * activity never dismisses it early. onResume calls proceedToNextScreen, and the navigated flag
 * makes any later resume a no-op. If another activity is already running, only deep link routing
 * happens; otherwise a start screen is opened first.
 */
package com.cynolin.laifufm.ui

import app.lifecycle.fragment.ActivityUtils
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.cynolin.laifu.fm.wxapi.WXEntryActivity
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.ui.web.DeepLinkRouter
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity

class SplashAct : BaseActivity() {
    @JvmField
    var navigated = false

    override fun initView() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate, as the androidx splashscreen library
        // requires.
        installSplashScreen().apply {
            this.setKeepOnScreenCondition { true }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        proceedToNextScreen()
    }

    fun proceedToNextScreen() {
        if (navigated) return
        navigated = true

        // If another activity besides this one or WXEntryActivity is running, don't open a start screen.
        for (activity in activityStack) {
            if (activity is SplashAct || activity is WXEntryActivity) {
                continue
            }
            DeepLinkRouter.route(this)
            finish()
            return
        }

        // Otherwise pick the start screen from the login and onboarding state.
        if (!UserProfile.isLogin) {
            // Login is checked before onboarding, so a logged-out user gets LoginAct even if
            // onboarding is unfinished.
            ActivityUtils.startActivity(this, LoginAct::class, null, null)
        } else if (UserProfile.isGuideFinished.not()) {
            ActivityUtils.startActivity(this, OnboardingAct::class, null, null)
        } else {
            ActivityUtils.startActivity(this, HomeAct::class, null, null)
        }
        // The start screen is requested before DeepLinkRouter.route, so any screen the router
        // opens is started after it.
        DeepLinkRouter.route(this)
        finish()
    }
}
