/*
 * Drives the app's drawer pages and profile screens under Robolectric against the state of
 * StubbedApp.server, and holds the helpers that SettingsJobsTest also uses. Each test first calls
 * loggedInUser, which creates a server user and token and logs the device in. It then launches
 * SplashAct, follows the started activities into HomeAct and its drawer, and finds or clicks views
 * and Compose nodes by their visible text. Every wait goes through idleUntil, which advances the
 * main looper in small steps until a condition holds, because server calls finish off the main
 * thread. After each test, closeScreens moves the open activities into leftOpen, and the next
 * loggedInUser puts them back for the length of its profile update.
 */
package com.cynolin.laifufm

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.cynolin.laifufm.stub.UserRec
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.sidebar.SidebarAct
import com.cynolin.laifufm.ui.sidebar.SidebarPage
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import app.lifecycle.fragment.ActivityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

// ----- How the jobs tests drive the app (shared with SettingsJobsTest) -----

/** A user of the stand-in, logged in on the device with the token the stand-in issued. */
internal fun loggedInUser(): UserRec {
    // The last test's screens still collect the user state, and look for a screen as it changes: they find
    // theirs. With none, one threw inside the emission and the state flow told no collector of any later change.
    BaseActivity.activityStack.run { clear(); addAll(leftOpen) }
    // With the choreographer paused, frame callbacks run only as the main looper's clock is
    // advanced, which idleUntil does 16 ms at a time.
    ShadowChoreographer.setPaused(true)
    UserProfile.setRefreshEnabled(true)
    val state = StubbedApp.server.state
    // The phone is "139" plus the last eight digits of 10_000_000 plus the user count, so it is
    // always 11 digits long; with 3 users it is "13910000003".
    val u = UserRec(state.newId(), "139${(10_000_000 + state.users.size).toString().takeLast(8)}")
    u.guideFinished = true
    state.users[u.id] = u
    // The token must be registered in state.tokens so that the server accepts the device's
    // requests as this user.
    val token = "tk-${u.id}"
    state.tokens[token] = u.id
    // Collectors an earlier test's screens left on the user state may throw as it changes: not this test's concern.
    runCatching { UserProfile.updateUser {
        it.info = UserProfile.UserInfo(userId = u.id, token = token, nickname = u.nickname, phone = u.phone, guideFinished = true)
    } }
    // The screens restored from leftOpen are only needed while updateUser emits, so the stack is
    // emptied again and the test starts with no screens.
    BaseActivity.activityStack.clear()
    return u
}

/**
 * Holds the activities that closeScreens took off the stack, until loggedInUser puts them back on
 * it briefly.
 */
private val leftOpen = mutableListOf<BaseActivity>()

/** A late error of the test's background work then finds no screen to show on after the test. */
internal fun closeScreens() = BaseActivity.activityStack.run { leftOpen.clear(); leftOpen.addAll(this); clear() }

/** Turns the main looper (and a frame of clock) until [cond] holds; false after [ms]. */
internal fun idleUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    // The deadline is in real time, not in Robolectric's clock, so background threads get
    // wall-clock time to finish.
    val deadline = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // A condition that throws counts as not yet true, so it may read views or state that do
        // not exist yet.
        if (runCatching(cond).getOrDefault(false)) return true
        if (System.currentTimeMillis() > deadline) return false
        // The real sleep lets background threads run between turns of the main looper. Calls with
        // a condition of { false } use this loop simply to pump for the given time.
        Thread.sleep(15)
    }
}

/** SplashAct as the app starts, then the HomeAct it opens for the logged-in user. */
internal fun launchHome(): HomeAct = Robolectric.buildActivity(SplashAct::class.java).setup().get().follow() as HomeAct

/** The activity [this] started last, created and shown. */
internal fun Activity.follow(): Activity {
    // Waits up to 3 s for an intent to be started, then takes it off the shadow's queue, so a
    // second follow sees only later starts.
    idleUntil(3_000) { shadowOf(this).peekNextStartedActivity() != null }
    val next = shadowOf(this).nextStartedActivity ?: error("${javaClass.simpleName} started nothing")
    val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
    // setup() creates, starts and resumes the activity with the captured intent. The 300 ms pump
    // lets its first frames and posted work run.
    return Robolectric.buildActivity(cls, next).setup().get().also { idleUntil(300) { false } }
}

/** Visible texts of views and Compose nodes under [v]. */
internal fun texts(v: View): List<String> = when {
    // A view that is hidden, or sits under a hidden parent, contributes nothing, so texts lists
    // only what a user could see.
    !v.isShown -> emptyList()
    // A device draws every frame; Compose measures (and composes lazy items) as it draws.
    v is ViewRootForTest -> nodes(v.also { @OptIn(ExperimentalComposeUiApi::class) it.measureAndLayoutForTest(); it.view.draw(android.graphics.Canvas(pixel)) }.semanticsOwner.unmergedRootSemanticsNode).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    // Blank TextViews are dropped, so assertions on a list's contents are not disturbed by empty
    // labels.
    v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/**
 * The 1x1 bitmap gives each Compose root a canvas to draw on; only the draw pass matters, not the
 * pixels.
 */
private val pixel = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)

internal fun Activity.texts(): List<String> = texts(window.decorView)

/**
 * The tree is walked in full and filtered afterwards, so a shown view's children are still visited
 * but hidden ones are removed.
 */
internal fun Activity.views(): List<View> = views(window.decorView).filter { it.isShown }

private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

/**
 * Returns the view itself, then its descendants depth-first, in child order.
 */
internal fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The root views of every window open (activities, dialogs, popups), the newest last. */
@Suppress("UNCHECKED_CAST")
internal fun windows(): List<View> {
    // WindowManagerGlobal is reached by reflection because its list of root views is not public;
    // the list is copied so that later window changes don't alter the result.
    val cls = Class.forName("android.view.WindowManagerGlobal")
    val global = cls.getMethod("getInstance").invoke(null)
    return (cls.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
}

/** Waits for a visible text that starts with [text] and clicks it (or its clickable parent) as a user would. */
internal fun Activity.click(text: String, root: View = window.decorView) {
    // Fails with every visible text in the message if nothing starting with the text appears
    // within idleUntil's default 10 s.
    assertTrue("no \"$text\" in ${texts(root)}", idleUntil { texts(root).any { it.startsWith(text) } })
    val shown = views(root).filter { it.isShown }
    fun clickable(tv: View): View? {
        var v: View? = tv
        // Walks up from the matched view to the nearest clickable ancestor, so a label inside a
        // clickable row clicks the row.
        while (v != null && !v.isClickable) v = v.parent as? View
        return v
    }
    // Clickable TextViews sort first because false orders before true. Only when no TextView
    // matches does the search move on to Compose semantics nodes. There, firstNotNullOf throws if
    // no Compose root holds the text.
    shown.filterIsInstance<TextView>().filter { it.text.startsWith(text) }.sortedBy { !it.isClickable }.firstNotNullOfOrNull { clickable(it) }
        ?.performClick() ?: shown.filterIsInstance<ViewRootForTest>().firstNotNullOf { r ->
        nodes(r.semanticsOwner.unmergedRootSemanticsNode).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(text) } }
    }.let { n ->
        var node: SemanticsNode? = n
        // The loop climbs from the text node to the nearest ancestor that has an OnClick action,
        // as a tap on a Compose row would.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
    // Pumps 200 ms after the click so navigation or dialogs it posts have started before the
    // caller looks again.
    idleUntil(200) { false }
}

/** The page of [this] SidebarAct shown on top. */
internal val FragmentActivity.topPage: Fragment get() = supportFragmentManager.fragments.last { it.isVisible }

/** HomeAct's drawer, opened as the user's swipe from the start edge opens it. */
internal fun HomeAct.openDrawer(): View {
    // The drawer's parent must be the DrawerLayout; openDrawer with false skips the animation, and
    // the wait covers the layout pass that shows it.
    val drawer = findViewById<View>(R.id.drawer)!!
    (drawer.parent as androidx.drawerlayout.widget.DrawerLayout).openDrawer(drawer, false)
    idleUntil(1_000) { drawer.isShown }
    return drawer
}

/** HomeAct's drawer row [text]: the activity it opens. */
internal fun HomeAct.drawer(text: String): Activity {
    // Clicks only inside the drawer view, so a matching text elsewhere on HomeAct is not hit, then
    // returns the activity the row started.
    click(text, openDrawer())
    return follow()
}

@RunWith(RobolectricTestRunner::class)
class MyPagesJobsTest {
    /**
     * A getter, so each access reads the server's current state rather than one captured when the
     * test was built.
     */
    private val state get() = StubbedApp.server.state
    private lateinit var user: UserRec

    @Before
    fun newUser() {
        user = loggedInUser()
    }

    /**
     * Parks the test's screens in leftOpen so that late background errors don't find a screen
     * after the test ends.
     */
    @After
    fun noScreensLeft() = closeScreens()

    private fun programName(id: Long) = state.programs.getValue(id).name

    @Test
    fun j75TheDrawerShowsTheUserAndEachRowOpensItsPage() {
        val home = launchHome()
        val drawer = home.openDrawer()
        // The drawer header fills in after the profile loads, so the nickname is awaited before
        // the masked phone is checked.
        assertTrue(idleUntil { user.nickname in texts(drawer) })
        // replaceRange(3, 7) masks characters 3 to 6, so "13910000003" is expected as
        // "139****0003".
        assertTrue(texts(drawer).contains(user.phone.replaceRange(3, 7, "****")))
        // linkedMapOf keeps the rows in insertion order, so they are opened one after another as
        // listed.
        val rows = linkedMapOf("我的电台" to SidebarPage.MyRadio, "稍后听" to SidebarPage.LaterListen, "订阅专辑" to SidebarPage.Album,
            "我的收藏" to SidebarPage.MyStar, "收听历史" to SidebarPage.History, "设置" to SidebarPage.Setting)
        for ((row, page) in rows) {
            // A failure is rethrown with the row's label as its message, naming the row whose
            // click or follow failed.
            val act = runCatching { home.drawer(row) }.getOrElse { throw AssertionError(row, it) }
            assertTrue(act is SidebarAct)
            // Each row is expected to open SidebarAct with its SidebarPage as the launch params.
            assertEquals(page, ActivityUtils.getLaunchParams(act))
        }
        home.click(user.nickname, drawer)
        assertEquals(SidebarPage.Profile, ActivityUtils.getLaunchParams(home.follow()))
    }

    @Test
    fun j76MySpaceListsTheUsersOwnAlbums() {
        // The album's ownerId ties it to this user, which is what makes it appear on 我的电台.
        val own = com.cynolin.laifufm.stub.AlbumRec(state.newId(), "我的小电台", "自己做的", 1, ownerId = user.id)
        state.albums[own.id] = own
        val act = launchHome().drawer("我的电台")
        // Gets the longer 30 s wait; the failure message prints the texts seen at the time the
        // assertion runs.
        assertTrue(act.texts().toString(), idleUntil(30_000) { "我的小电台" in act.texts() })
    }

    @Test
    fun j77HistoryShowsWhatTheUserListenedTo() {
        // The history values are timestamps, given here as plain numbers.
        user.history[2001L] = 1000L
        user.history[2004L] = 2000L
        val act = launchHome().drawer("收听历史")
        assertTrue(act.texts().toString(), idleUntil { act.texts().containsAll(listOf(programName(2001), programName(2004))) })
    }

    @Test
    fun j78CollectionShowsTheCollectedPrograms() {
        user.collects[2002L] = System.currentTimeMillis()
        val act = launchHome().drawer("我的收藏")
        assertTrue(act.texts().toString(), idleUntil { programName(2002) in act.texts() })
    }

    @Test
    fun j79SubscribedAlbumsAreListed() {
        user.subscriptions[102L] = System.currentTimeMillis()
        val act = launchHome().drawer("订阅专辑")
        assertTrue(act.texts().toString(), idleUntil { "城市漫步" in act.texts() })
    }

    @Test
    fun j80LaterListenEditSelectAllAndDelete() {
        user.laterPlay += listOf(2003L, 2005L)
        val act = launchHome().drawer("稍后听")
        assertTrue(act.texts().toString(), idleUntil { act.texts().containsAll(listOf(programName(2003), programName(2005))) })
        act.click("编辑")
        act.click("全选")
        // The delete label carries the count of selected items, so after select-all over two
        // programs it reads 删除(2).
        act.click("删除(2)")
        // The deletion is checked on the server side first, then in the list shown.
        assertTrue(idleUntil { user.laterPlay.isEmpty() })
        assertTrue(idleUntil { programName(2003) !in act.texts() })
    }

    @Test
    fun anEmptyLaterListenListShowsTheEmptyHint() {
        val act = launchHome().drawer("稍后听")
        // The expected text comes from the app's own resource, so the test follows any change to
        // the wording.
        val hint = act.getString(app.res.AppResources.emptyHint)
        assertTrue(act.texts().toString(), idleUntil { hint in act.texts() })
    }

    /** The drawer header: the profile page. */
    private fun profile(): FragmentActivity = launchHome().let { home ->
        home.click(user.nickname, home.openDrawer()); home.follow() as FragmentActivity }

    @Test
    fun j81TheProfileShowsTheUsersNameAndGender() {
        // The test expects gender 2 to be shown as 女.
        user.gender = 2
        val act = profile()
        assertTrue(act.topPage is app.home2.ProfileEditFragment)
        assertTrue(act.texts().toString(), idleUntil { act.texts().containsAll(listOf("昵称", user.nickname, "性别", "女")) })
    }

    @Test
    fun j82ANewNicknameIsSavedAndShown() {
        val act = profile()
        act.click("昵称")
        val page = act.topPage as app.home2.NicknameEditPage
        // The padded input checks that the saved nickname is trimmed to 夜听人.
        act.views().filterIsInstance<android.widget.EditText>().single().setText("  夜听人 ")
        page.binding.save.performClick()
        assertTrue(idleUntil { user.nickname == "夜听人" })
        assertTrue(idleUntil { act.topPage is app.home2.ProfileEditFragment && "夜听人" in act.texts() })
    }

    @Test
    fun aBlankNicknameIsNotSent() {
        val before = user.nickname
        val act = profile()
        act.click("昵称")
        val page = act.topPage as app.home2.NicknameEditPage
        act.views().filterIsInstance<android.widget.EditText>().single().setText("   ")
        // The counter shows 0/10 for whitespace-only input, so it counts the trimmed text against
        // a limit of 10.
        assertTrue(act.texts().contains("0/10"))
        page.binding.save.performClick()
        idleUntil(1_000) { false }
        assertEquals(before, user.nickname)
        // The page stays on top because a blank nickname is neither sent nor closes the editor.
        assertTrue(act.topPage === page)
    }

    @Test
    fun j84APickedImageIsCroppedUploadedAndShownAsTheAvatar() {
        val application = org.robolectric.RuntimeEnvironment.getApplication()
        // Grants READ_MEDIA_IMAGES up front so that the avatar click goes straight to the picker.
        shadowOf(application).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        val file = java.io.File(application.cacheDir, "pick.png")
        file.outputStream().use { android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
            .apply { eraseColor(android.graphics.Color.RED) }.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val act = profile()
        // The avatar is identified as the clickable ImageView whose layout width is 64 dp in
        // pixels; at density 1.0 that is 64, at 2.0 it is 128.
        val size = (64 * act.resources.displayMetrics.density).toInt()
        val avatar = act.views().filterIsInstance<android.widget.ImageView>().first { it.hasOnClickListeners() && it.layoutParams.width == size }
        avatar.performClick()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Feeds the picker's result back with a file Uri of the 64x64 red PNG written above, as
        // the system would after a pick.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
        // The crop dialog is looked up among the child fragments of the activity's fragments, and
        // is re-read on each call so the test can see it appear and go away.
        val crop = { act.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.firstOrNull { it is app.deviceid.CropImageDialog } }
        assertTrue(idleUntil { crop() != null })
        val page = crop()!!.requireView()
        // The crop view shows the picked image once it has loaded it; then 确定 crops, uploads and saves it.
        val cropView = views(page).filterIsInstance<com.canhub.cropper.CropImageView>().single()
        assertTrue("not loaded", idleUntil { views(cropView).any { ((it as? android.widget.ImageView)?.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap != null } })
        act.click("确定", page)
        // Passes once the server has stored an avatar and the local profile's avatar ends with
        // that value.
        assertTrue(idleUntil { user.avatar.isNotEmpty() && UserProfile.userState.value.info.avatar.endsWith(user.avatar) })
        // The dialog must be gone and the avatar must now show a bitmap 64 pixels wide, the width
        // of the picked image.
        assertTrue(crop() == null && (avatar.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.width == 64)
    }

    @Test
    fun deletingFromHistoryRemovesTheProgramThere() {
        // Both entries share the same time. The test expects 2002 at adapter position 0 and clicks
        // that card's more button.
        user.history[2001L] = 1000L
        user.history[2002L] = 1000L
        val act = launchHome().drawer("收听历史")
        assertTrue(idleUntil { programName(2002) in act.texts() })
        val list = act.views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().single()
        val first = list.findViewHolderForAdapterPosition(0) as app.lifecycle.fragment.BindingViewHolder
        (first.binding as app.ui.binding.PlayCardBinding).cardMore.performClick()
        // windows().last() is the newest window: first the menu that cardMore opened, then the
        // confirmation dialog that 删除 opened.
        act.click("删除", windows().last())
        act.click("确认删除", windows().last())
        assertTrue(idleUntil { 2002L !in user.history })
        // Only the chosen program leaves the history; the other one must stay.
        assertTrue(2001L in user.history)
        assertTrue(idleUntil { programName(2002) !in act.texts() && programName(2001) in act.texts() })
    }

    @Test
    fun j83PickingAGenderSavesIt() {
        val act = profile()
        act.click("性别")
        assertTrue(idleUntil { act.topPage is app.home2.GenderSelectRow })
        act.click("男")
        // The test expects picking 男 to store gender 1 on the server.
        assertTrue(idleUntil { user.gender == 1 })
        assertTrue(idleUntil { act.topPage is app.home2.ProfileEditFragment && "男" in act.texts() })
    }
}
