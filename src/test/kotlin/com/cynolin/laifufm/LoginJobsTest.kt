/*
 * Runs the login and guest flows from SplashAct with Robolectric, each test starting as a
 * first-time user with no agreement and no saved phone. The next activity the app starts is taken
 * from the application's started-activity queue by follow, which checks its class and builds it
 * with the app's own intent. Time passes through pass, which moves the paused main looper on in 20
 * ms slices with a little real sleep, and waitUntil repeats that for up to 15 s. Screen taps go
 * through tap as real touch events, while dialog buttons use performClick. Server effects are read
 * from the server state's log, sms codes and tokens.
 */
package com.cynolin.laifufm

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import app.login.AgreementDialog
import app.login.OtpFragment
import app.login.PhoneLoginFragment
import app.login.WelcomeFragment
import app.res.AppDrawables
import app.res.AppRaws
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.HomeFragment
import com.cynolin.laifufm.ui.home.side.GuestAct
import com.cynolin.laifufm.ui.login.LoginAct
import com.cynolin.laifufm.ui.login.LoginAct2
import com.cynolin.laifufm.ui.onboarding.OnboardingAct
import com.cynolin.laifufm.ui.web.AliWebViewAct
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The login and guest jobs (J03-J10), each run from SplashAct against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * A getter read afresh on each use; every read of it here sits inside synchronized(server).
     */
    private val server get() = StubbedApp.server.state
    /**
     * Controllers in launch order, which closeAll walks newest first.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    @Before
    fun newUser() {
        // Frames run only when pass moves the main looper on.
        ShadowChoreographer.setPaused(true)
        BaseActivity.activityStack.clear()
        UserProfile.updateUser { it.info = UserProfile.UserInfo() }
        // With the empty UserInfo above, each test starts with no session, no agreement and no
        // last phone.
        LocalData.updateSaveHint { agreement = false; lastLoginPhone = "" }
    }

    /**
     * One runCatching per controller, so an activity that fails to close does not keep the others
     * open.
     */
    @After
    fun closeAll() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    // ----- driving the app as a user would -----

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    /** Lets [ms] of app time pass, with real time for the app's background work. */
    private fun pass(ms: Long = 100) {
        // Slices are 20 ms with 5 ms of real sleep each, so a request that is not a multiple of 20
        // rounds up: pass(50) moves 60 ms.
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
            left -= 20
        }
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // An exception thrown by cond is not caught here and ends the test at once.
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            pass(50)
        }
    }

    /** Opens the next activity the app starts (waiting for it), as the system would. */
    private fun <T : Activity> follow(cls: Class<T>): T {
        var next: Intent? = null
        waitUntil("${cls.simpleName} to start") {
            // nextStartedActivity takes the intent off the queue; the loop stops at the first one.
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; next != null
        }
        // The started activity must be exactly cls; it is then built with that intent and given
        // 100 ms.
        assertEquals(cls.name, next!!.component!!.className)
        return open(cls, next).also { pass() }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * isShown needs the view and all its ancestors visible and attached, so hidden pages drop out.
     */
    private fun texts(v: View) = views(v).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /**
     * Throws if no shown TextView has exactly that text.
     */
    private fun viewWithText(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }

    /** A finger's tap: down and up at the view's centre, as the view's own touch handling takes it. */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        // Screen coordinates of the centre, dispatched through rootView so the whole touch path
        // runs, including any view that intercepts on the way, such as the guest mask.
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        val x = loc[0] + v.width / 2f
        val y = loc[1] + v.height / 2f
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // The up event is stamped 50 ms after the down, at the same point.
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        pass()
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Takes the first TextView in the dialog's decor view as its title.
     */
    private fun dialogTitle(d: Dialog) = views(d.window!!.decorView).filterIsInstance<TextView>().first().text.toString()

    private fun type(edit: EditText, text: String) {
        edit.setText(text)
        pass()
    }

    private fun welcome(): LoginAct {
        val splash = open(SplashAct::class.java)
        // SplashAct must finish at once and start LoginAct for a user with no session.
        assertTrue(splash.isFinishing)
        return follow(LoginAct::class.java)
    }

    /** Welcome screen → 去登录 → one-tap login falls back to the phone page. */
    private fun phonePage(): LoginAct2 {
        // j04 leaves this flag off and meets the privacy guide; these paths set it first.
        LocalData.updateSaveHint { agreement = true }
        val login = welcome()
        tap(viewWithText(login.window.decorView, "去登录"))
        return follow(LoginAct2::class.java)
    }

    /** Phone page: the number, consent in the agreement dialog, code sent; the code page shows. */
    private fun codePage(phone: String): LoginAct2 {
        val act = phonePage()
        type(views(act.window.decorView).filterIsInstance<EditText>().single(), phone)
        tap(viewWithText(act.window.decorView, "获取验证码"))
        // Asking for the code first opens an AgreementDialog; its agree button lets the code go
        // out.
        val dialog = act.supportFragmentManager.fragments.filterIsInstance<AgreementDialog>().single()
        tap(viewWithText(dialog.requireView(), "同意"))
        // The code page counts only once OtpFragment is resumed.
        waitUntil("the code page") { act.supportFragmentManager.fragments.any { it is OtpFragment && it.isResumed } }
        return act
    }

    private fun enterCode(act: LoginAct2, code: String) {
        // One EditText per digit, filled in order; a code longer than the boxes throws.
        val boxes = views(act.supportFragmentManager.fragments.first { it is OtpFragment }.requireView()).filterIsInstance<EditText>()
        code.forEachIndexed { i, c -> boxes[i].setText(c.toString()) }
        pass()
    }

    /**
     * The code the server issued to that phone, or null if none was sent.
     */
    private fun issuedCode(phone: String) = synchronized(server) { server.smsCodes[phone] }

    // ----- J03-J10 -----

    @Test
    fun j03WelcomeScreenShowsTheIntroAndItsButtons() {
        LocalData.updateSaveHint { agreement = true }
        val login = welcome()
        assertTrue(login.supportFragmentManager.fragments.any { it is WelcomeFragment })
        val shown = texts(login.window.decorView)
        assertTrue(shown.containsAll(listOf("嗨！欢迎光临来福", "去登录")))
        assertFalse("debug buttons stay hidden for a new user", shown.contains("主页") || shown.contains("onboarding"))
        // A Rive view must exist with a non-zero resource id.
        assertNotNull(login.riveView!!.resourceId.takeIf { it != 0 })
        // The player's current item must be the raw login video; 500 ms later it must report no
        // error.
        val clip = login.player.player.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(clip.endsWith("/${AppRaws.tencent_login_video}"))
        pass(500)
        assertNull(login.player.player.playerError)
    }

    @Test
    fun j04AgreeingToThePrivacyGuideSavesItStartsTheSdkAndItsLinksOpenTheWebPage() {
        val login = welcome()
        val guide = latestDialog()
        assertEquals("个人信息保护指引", dialogTitle(guide))
        // The guide's message is the Spanned TextView with that sentence; its first ClickableSpan
        // is a link.
        val message = views(guide.window!!.decorView).filterIsInstance<TextView>().first { it.text is Spanned && it.text.contains("我们将通过") }
        val spans = (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java)
        spans.first().onClick(message)
        follow(AliWebViewAct::class.java)
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pass()
        assertTrue(LocalData.saveHintFlow.value.agreement)
        // The SDK's start shows up as a "getkey" entry in the server log, while LoginAct stays
        // open.
        waitUntil("the login SDK to fetch its key") { synchronized(server) { server.log.contains("getkey") } }
        assertFalse(login.isFinishing)
    }

    @Test
    fun j04RefusingTheGuideOffersGuestMode() {
        welcome()
        // Refusing the guide opens a second AlertDialog, whose positive button leads to GuestAct.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        pass()
        val notice = latestDialog()
        assertEquals("温馨提示", dialogTitle(notice))
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        follow(GuestAct::class.java)
        assertFalse("guest mode stores no agreement", LocalData.saveHintFlow.value.agreement)
    }

    @Test
    fun j05OneTapLoginIsUnavailableSoThePhonePageOpens() {
        val act = phonePage()
        assertTrue(act.supportFragmentManager.fragments.any { it is PhoneLoginFragment })
    }

    @Test
    fun j06PhonePageAsksConsentSendsTheCodeAndKeepsThePhone() {
        val act = codePage("13800000006")
        assertNotNull(issuedCode("13800000006"))
        assertEquals("13800000006", LocalData.saveHintFlow.value.lastLoginPhone)
        // The number is shown as +86 followed by 3-4-4 groups.
        assertTrue(texts(act.window.decorView).contains("+86 138 0000 0006"))
    }

    @Test
    fun j06AReturningUserFindsTheLastPhoneInTheField() {
        LocalData.updateSaveHint { lastLoginPhone = "13800000016" }
        val act = phonePage()
        assertEquals("13800000016", views(act.window.decorView).filterIsInstance<EditText>().single().text.toString())
    }

    @Test
    fun j06EmptyPhoneSendsNothing() {
        val act = phonePage()
        // Counting "sms " entries before the tap makes sends from earlier tests in the same state
        // irrelevant.
        val sent = synchronized(server) { server.log.count { it.startsWith("sms ") } }
        tap(viewWithText(act.window.decorView, "获取验证码"))
        pass(500)
        // After 500 ms neither the consent dialog nor the code page may appear, and the count
        // stays the same.
        assertTrue(act.supportFragmentManager.fragments.none { it is AgreementDialog || it is OtpFragment })
        assertEquals(sent, synchronized(server) { server.log.count { it.startsWith("sms ") } })
    }

    @Test
    fun j07CodePageLogsInWithTheIssuedCode() {
        val act = codePage("13800000007")
        enterCode(act, issuedCode("13800000007")!!)
        waitUntil("login") { UserProfile.isLogin }
        assertTrue(synchronized(server) { server.tokens.containsKey(UserProfile.token) })
        // This phone has no prior user, so a successful login leads to OnboardingAct.
        follow(OnboardingAct::class.java)
    }

    @Test
    fun j07AWrongCodeIsRefused() {
        val act = codePage("13800000017")
        val good = issuedCode("13800000017")!!
        // Uses "1111" only when the issued code is "0000", so the entered code always differs from
        // the good one.
        enterCode(act, if (good == "0000") "1111" else "0000")
        waitUntil("the failure toast") { (ShadowToast.getLatestToast()?.view as? TextView)?.text == "登录失败" }
        assertFalse(UserProfile.isLogin)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        val boxes = views(act.supportFragmentManager.fragments.first { it is OtpFragment }.requireView()).filterIsInstance<EditText>()
        // After the refusal every code box is emptied.
        assertTrue(boxes.all { it.text.isEmpty() })
    }

    @Test
    fun j07ResendWaitsSixtySecondsThenSendsANewCode() {
        val act = codePage("13800000027")
        val sent = { synchronized(server) { server.log.count { it.startsWith("sms 13800000027 ") } } }
        val resend = views(act.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.startsWith("重新发送 ") }
        tap(resend)
        // A tap during the countdown sends nothing; the one entry is the first code.
        assertEquals(1, sent())
        // 60 s of looper time ends the countdown, and the label loses its suffix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("重新发送", resend.text.toString())
        tap(resend)
        waitUntil("a second code") { sent() == 2 }
    }

    @Test
    fun j08AReturningUserWithAFinishedGuideGoesHome() {
        synchronized(server) {
            // A user already on the server with a finished guide, so logging in with that phone
            // goes to HomeAct and finishes the phone page.
            val u = com.cynolin.laifufm.stub.UserRec(server.newId(), "13800000008").apply { guideFinished = true }
            server.users[u.id] = u
        }
        val act = codePage("13800000008")
        enterCode(act, issuedCode("13800000008")!!)
        follow(HomeAct::class.java)
        assertTrue(UserProfile.isGuideFinished)
        assertTrue(act.isFinishing)
    }

    @Test
    fun j09AnAnswerOf401ClearsTheSessionAndOpensLoginAct() {
        // A session the server no longer knows: HomeAct's first user-info request is answered 401.
        UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = 9, token = "stale", guideFinished = true) }
        open(SplashAct::class.java)
        val home = follow(HomeAct::class.java)
        follow(LoginAct::class.java)
        assertFalse(UserProfile.isLogin)
        // The 401 ends HomeAct as well as the session.
        assertTrue(home.isFinishing)
    }

    /** Welcome screen ✕ → guest mode, waiting for the feed's first card and the mask over the rest. */
    private fun guestFeed(): GuestAct {
        LocalData.updateSaveHint { agreement = true }
        val login = welcome()
        // The close button is the ImageView whose drawable was created from ic_close_24.
        tap(views(login.window.decorView).filterIsInstance<ImageView>().first { shadowOf(it.drawable).createdFromResId == AppDrawables.ic_close_24 })
        val guest = follow(GuestAct::class.java)
        // The mask binds to the first card once that card is laid out.
        waitUntil("the feed behind the mask") { guest.maskView.isShown && shadowOf(guest.maskView).onTouchListener != null }
        return guest
    }

    @Test
    fun j10GuestModeShowsTheFeedBehindTheLoginWall() {
        val guest = guestFeed()
        assertTrue(GuestAct.isShown())
        // HomeFragment must be the guest screen's only fragment.
        assertTrue(guest.supportFragmentManager.fragments.single() is HomeFragment)
        assertTrue(texts(guest.window.decorView).contains("登录后体验完整功能"))
        // A touch off the first card (here on the guest bar's button) lands on the mask.
        tap(viewWithText(guest.window.decorView, "去登录"))
        // The touch brings up the login wall, whose positive button opens the phone page.
        val wall = latestDialog()
        assertEquals("提示", dialogTitle(wall))
        wall.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        follow(LoginAct2::class.java)
    }

    @Test
    fun j10TheFifthGuestCardBringsTheLoginWall() {
        val guest = guestFeed()
        val pager = views(guest.window.decorView).filterIsInstance<androidx.viewpager2.widget.ViewPager2>().single()
        // At least five cards are needed, since index 4 is the fifth.
        waitUntil("five cards") { (pager.adapter?.itemCount ?: 0) > 4 }
        // Jumps without smooth scrolling, so the page changes at once.
        pager.setCurrentItem(4, false)
        // Any showing AlertDialog is taken as the wall, then its title is checked.
        waitUntil("the login wall") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals("提示", dialogTitle(latestDialog()))
    }

}
