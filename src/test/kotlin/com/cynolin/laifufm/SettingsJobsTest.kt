/*
 * Robolectric tests of the settings screens reached from the home drawer, each starting with a new
 * logged-in user and ending by closing the screens left open. A test opens settings, clicks rows
 * by their text and answers dialogs. It then checks the effect in StubbedApp.server's state,
 * LocalData's saved hints, UserProfile, or the activity started next. The dialog, toast and press
 * helpers wait on Robolectric's shadows for the latest dialog and toast.
 */
package com.cynolin.laifufm

import android.content.DialogInterface
import android.view.View
import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentActivity
import app.settings.AboutScreen
import app.settings.AccountScreen
import com.cynolin.laifufm.stub.UserRec
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.web.AliWebViewAct
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.github.dravedor.utils.ui.BaseActivity
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * Read through a getter, so it always returns the server's current state.
     */
    private val state get() = StubbedApp.server.state
    private lateinit var user: UserRec

    @Before
    fun newUser() {
        user = loggedInUser()
    }

    @After
    fun noScreensLeft() = closeScreens()

    /** Home's drawer, settings row. */
    private fun settings(): FragmentActivity = launchHome().drawer("设置") as FragmentActivity

    private fun dialog(): AlertDialog {
        // Waits for the latest dialog to be showing; a dialog that is not an AlertDialog fails the
        // cast.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The text of the latest toast (the app's toasts carry their own view). */
    private fun toastText(): String = ShadowToast.getLatestToast()?.view?.let { v ->
        views(v).filterIsInstance<android.widget.TextView>().joinToString(" ") { it.text } } ?: ""

    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        // The condition never holds, so this idles for the whole 300 wait and ignores the result,
        // giving the pressed button's work time to run.
        idleUntil(300) { false }
    }

    @Test
    fun j85SettingsHomeShowsItsRowsAndClearsTheRedDot() {
        // The red dot is set before the page opens, so the test can see opening it clear the flag.
        LocalData.updateSaveHint { muteRedDot = true }
        val act = settings()
        assertTrue(idleUntil { act.texts().containsAll(listOf("启动时静音", "背景", "账号", "关于", "更多设置", "退出登录")) })
        assertFalse(LocalData.saveHintFlow.value.muteRedDot)
        act.click("第三方信息共享清单")
        assertTrue(act.follow() is AliWebViewAct)
    }

    @Test
    fun j86MuteOnLaunchIsSavedAndTheNextHomeStartsMuted() {
        val act = settings()
        // single() requires exactly one MaterialSwitch on the page, and it must start off.
        val switch = act.views().filterIsInstance<com.google.android.material.materialswitch.MaterialSwitch>().single()
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(idleUntil { user.mute })
        assertTrue(LocalData.saveHintFlow.value.defaultMuteOnLaunch)
        com.github.dravedor.utils.ui.BaseActivity.activityStack.clear()  // the next launch: a new process
        val next = launchHome()
        val vm = androidx.lifecycle.ViewModelProvider(next)[com.cynolin.laifufm.ui.home.HomeViewModel::class.java]
        assertTrue(vm.muteOnLaunch.value)
    }

    @Test
    fun j87LogOutEndsTheSessionAndOpensLogin() {
        val act = settings()
        act.click("退出登录")
        // In this dialog the negative button confirms logging out and the positive one cancels, as
        // the next test shows.
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(idleUntil { !UserProfile.isLogin })
        // No token left in the server state may still map to this user.
        assertTrue(state.tokens.values.none { it == user.id })
        assertTrue(act.follow() is LoginAct)
    }

    @Test
    fun cancellingLogOutKeepsTheSession() {
        val act = settings()
        act.click("退出登录")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(UserProfile.isLogin)
        assertTrue(state.tokens.containsValue(user.id))
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun j88DeletingTheAccountRemovesItAndOpensLogin() {
        val act = settings()
        act.click("账号")
        assertTrue(idleUntil { act.topPage is AccountScreen })
        // Digits at indices 3 to 6 are masked, so 13910000003 shows as +86 139****0003.
        assertTrue(act.texts().contains("+86 ${user.phone.replaceRange(3, 7, "****")}"))
        act.click("注销账号")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(idleUntil { user.id !in state.users })
        assertFalse(UserProfile.isLogin)
        assertTrue(act.follow() is LoginAct)
    }

    @Test
    fun j90ANewerVersionOpensTheMarket() {
        // A version above the app's makes the update dialog appear; its positive button must start
        // a market view of the app's package.
        state.latestVersion = "99.0.0"
        val act = settings()
        act.click("关于")
        act.click("检查更新")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        val market = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=${act.packageName}", market.dataString)
    }

    @Test
    fun j92FeedbackIsSentToTheClickLog() {
        // The user's bucket is its id modulo 10, so id 27 puts bucket 7 in grayBuckets. After
        // sending, the feedback must reach the click log and the box must be empty.
        state.grayBuckets = listOf((user.id % 10).toInt())
        val act = settings()
        act.click("关于")
        act.click("意见反馈")
        val box = act.views().filterIsInstance<android.widget.EditText>().single()
        box.setText("字幕太小了")
        act.click("发送")
        assertTrue(idleUntil { state.clickLog.any { "字幕太小了" in it } })
        assertEquals("", box.text.toString())
    }

    @Test
    fun j93PersonalRecommendationsOffReachesTheFeedRequest() {
        val act = settings()
        act.click("更多设置")
        val switch = act.views().filterIsInstance<android.widget.Switch>().single()
        // The switch starts on; turning it off saves personal=false at once, and the latest
        // recommend request must then log is_personal=0.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(LocalData.saveHintFlow.value.personal)
        assertTrue(idleUntil { state.log.lastOrNull { it.startsWith("recommend") } == "recommend is_personal=0" })
    }

    @Test
    fun j94ThemeDarkSwitchesNightMode() {
        val act = settings()
        act.click("背景")
        // Robolectric recreates the activities for the new night mode under a paused looper, which can
        // trip over its traversal barrier; the app's part (saved mode, delegate mode) is checked below.
        runCatching { act.click("深色") }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, LocalData.saveHintFlow.value.themeMode)
        runCatching { idleUntil(500) { false } }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

    }

    @Test
    fun j110TheTermsPageLoadsFromTheStandIn() {
        val act = settings()
        act.click("关于")
        act.click("用户协议")
        val web = act.follow() as AliWebViewAct
        val view = web.views().filterIsInstance<WebView>().single()
        assertEquals("${state.baseUrl}/static/agreement/user_agreement_android.html", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun j111TheNewYearBannerOpensTheCampaignWhoseShareIsTracked() {
        val home = launchHome()
        // The banner is taken as the last ImageView in the opened drawer.
        val banner = views(home.openDrawer()).filterIsInstance<android.widget.ImageView>().last()
        assertTrue(idleUntil { banner.isShown })
        banner.performClick()
        val web = home.follow() as AliWebViewAct
        val page = web.topPage as com.cynolin.laifufm.ui.web.WebFragNewYear
        val url = shadowOf(page.webView).lastLoadedUrl
        // The URL must start with the campaign page, the sidebar source and the user's id; on
        // failure the message shows the actual URL.
        assertTrue(url, url.startsWith("${state.baseUrl}/static/campaign/blessing_2026.html?fr=sidebar&uid=${user.id}"))
        val bridge = page.jsBridge as com.cynolin.laifufm.ui.web.WebFragNewYear.LaifuBridge
        // Calls the bridge as the page's script would, with a JSON share payload; a dialog
        // offering 微信好友 and 朋友圈 must follow, and close must finish the web activity.
        bridge.share("""{"title":"新年好","desc":"来听听","image":"${state.baseUrl}/static/img/a.png","link":"${state.baseUrl}/static/share/ny"}""")
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).containsAll(listOf("微信好友", "朋友圈")))
        bridge.close()
        assertTrue(idleUntil { web.isFinishing })
    }

    @Test
    fun j89AboutShowsTheVersionAndSevenTapsShowTheLocalLog() {
        val act = settings()
        act.click("关于")
        assertTrue(idleUntil { act.topPage is AboutScreen })
        val version = act.texts().first { it.startsWith("版本 ") }
        assertEquals("版本 ${act.packageManager.getPackageInfo(act.packageName, 0).versionName}", version)
        timber.log.Timber.i("about page opened")
        // Seven taps on the version row must show a toast holding the line logged through Timber
        // above.
        repeat(7) { act.click("版本 ") }
        assertTrue(toastText(), toastText().contains("about page opened"))
    }

    @Test
    fun anUpdateCheckWithNoNewVersionSaysSo() {
        val act = settings()
        act.click("关于")
        act.click("检查更新")
        assertTrue(idleUntil { toastText() == "已是最新版本" })
        // With no newer version, the answer is a toast and no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
