/*
 * Robolectric UI tests that drive HomeAct's Discover tab (index 0) and Subscribe tab (index 2)
 * through the shared Ui helper. Each test makes a new user, selects a tab and taps semantics nodes
 * by their text. It then polls with Ui.until until expected texts appear or disappear. Some tests
 * write to or lock Ui.state, the server data the app reads, to control what it receives. Two tests
 * follow an activity the screen started, rebuilt from its recorded intent. The class-level
 * qualifier gives every test a phone-sized screen.
 */
package com.cynolin.laifufm

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import app.album.AlbumFrag
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.web.ShareLandingAct
import app.ui.bubble.ComposeFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Discover and Subscribe tabs of HomeAct against the stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w393dp-h852dp")
class DiscoverJobsTest {
    /**
     * Ui.frames runs after the tab switch so the tab's content is composed before callers query
     * nodes. The activity is returned so tests can look up its top fragment.
     */
    private fun tab(index: Int): HomeAct {
        val home = Ui.home()
        home.selectTab(index)
        Ui.frames()
        return home
    }

    /** Follows an activity the screen started (ShareLandingAct) and returns it. */
    private fun followStarted(from: FragmentActivity): FragmentActivity {
        // The !! calls make the test fail at once if the screen started no activity. The started
        // class must be a FragmentActivity; it is set up with the same intent, and frames run so
        // its first content is drawn.
        val next = shadowOf(from).nextStartedActivity!!
        val cls = Class.forName(next.component!!.className).asSubclass(FragmentActivity::class.java)
        return org.robolectric.Robolectric.buildActivity(cls, next).setup().get().also { Ui.frames() }
    }

    /** Opens the tag menu: the arrow that follows the row of tag chips holding [tag]. */
    private fun openTagMenu(tag: String) {
        // The first node whose text list holds the tag is a chip, and its parent is taken as the
        // chip row. Throws NoSuchElementException if no node shows the tag.
        val row = Ui.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == tag } }.parent!!
        // dropWhile skips siblings up to the row itself, and drop(1) removes the row, leaving only
        // the nodes after it; the first clickable one among them is the arrow.
        val after = row.parent!!.children.dropWhile { it.id != row.id }.drop(1)
        after.first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        Ui.frames()
    }

    @Test
    fun j69AContentTabFilteredByATagFromTheMenu() {
        Ui.newUser()
        tab(0)
        Ui.until("tabs") { Ui.shows("故事") }
        Ui.tap("科技")
        Ui.until("tech tab") { Ui.shows("English Corner") && Ui.shows("科技早知道：芯片") && Ui.shows("Travel talk") }
        openTagMenu("English Corner")
        Ui.until("tag menu") { Ui.shows("点击选择你想听的分类") }
        // The tag now shows both as a chip and in the opened menu, so count - 1 picks its last
        // occurrence, the menu entry. For example, two matches give index 1.
        Ui.tap("English Corner", Ui.texts().count { it == "English Corner" } - 1)
        // Three conditions must hold together: the tag's program stays, another program is gone,
        // and the menu prompt is gone, which proves the menu closed.
        Ui.until("filtered") { Ui.shows("Travel talk") && !Ui.shows("科技早知道：芯片") && !Ui.shows("点击选择你想听的分类") }
    }

    @Test
    fun aTagChosenWhileAnotherLoadsIsLoadedAfterIt() {
        Ui.newUser()
        tab(0)
        Ui.until("tabs") { Ui.shows("科技") }
        Ui.tap("科技")
        Ui.until("tags") { Ui.shows("English Corner") && Ui.shows("Travel talk") }
        // The stand-in holds its answer to the first tag back until the second is chosen.
        synchronized(Ui.state) {
            // Both taps run while this thread holds Ui.state's lock, so the second choice is made
            // before the first can be answered.
            Ui.tap("English Corner")
            Ui.tap("科技早知道")
        }
        // The first tag's program must be absent, so its late answer must not replace the second
        // tag's list.
        Ui.until("second tag") { Ui.shows("科技早知道：芯片") && !Ui.shows("Travel talk") }
    }

    @Test
    fun j46AProgramLoadedOnHomeFloatsOverDiscoverUntilClosed() {
        Ui.newUser()
        Ui.home()
        // Reads the player singleton directly: a current item means home loaded a program before
        // the switch to Discover.
        Ui.until("a program loaded") { com.cynolin.laifufm.ui.voice.LfExoPlayerManager.getInstance()?.currentItem != null }
        tab(0)
        // Counts nodes whose content description contains "Close"; zero means the floating player
        // is gone.
        fun buttons() = Ui.nodes().count { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Close") == true }
        Ui.until("the floating player") { buttons() > 0 }
        // Docked on the right: play, back home, close.
        Ui.tap("Close", 1)
        Ui.until("closed") { buttons() == 0 }
    }

    @Test
    fun j71ASceneOpensItsList() {
        Ui.newUser()
        val home = tab(0)
        Ui.until("scenes") { Ui.shows("适合睡前时听") }
        Ui.tap("睡前")
        // top is an extension in Ui's scope, hence with(Ui). The scene list must open as a
        // ComposeFragment on home's stack and show one of its programs.
        Ui.until("scene list") { with(Ui) { home.top<ComposeFragment>() } != null && Ui.shows("睡前故事：小船") }
    }

    @Test
    fun j70OverviewOpensTheAlbumOfAHotAlbum() {
        Ui.newUser()
        val home = tab(0)
        Ui.until("overview") { Ui.shows("大家都在听") && Ui.shows("热门专辑") && Ui.shows("通勤") }
        Ui.tapNear("睡前故事")
        // A hot album opens a new activity rather than a fragment. The test requires a
        // ShareLandingAct that hosts an AlbumFrag.
        val landing = followStarted(home)
        assertTrue(landing is ShareLandingAct)
        Ui.until("album") { with(Ui) { landing.top<AlbumFrag>() } != null && Ui.shows("温柔的声音陪你入睡") }
    }

    @Test
    fun j70LaterListenFromTheOverview() {
        val u = Ui.newUser()
        tab(0)
        Ui.until("overview") { Ui.shows("大家都在听") }
        // The first text containing a full-width colon is taken as a program title, and
        // tapSibling(+1) taps the node after it. The check maps the user's laterPlay ids back to
        // names through Ui.state.programs.
        val title = Ui.texts().first { it.contains("：") }
        Ui.tapSibling(title, +1)
        Ui.until("later") { u.laterPlay.any { Ui.state.programs[it]?.name == title } }
    }

    @Test
    fun j72HotAlbumsPage() {
        Ui.newUser()
        val home = tab(0)
        Ui.until("overview") { Ui.shows("热门专辑") }
        // There is one such link per section; the test relies on the last one being the hot albums
        // link.
        Ui.tap("查看全部", Ui.texts().count { it == "查看全部" } - 1)
        Ui.until("hot albums") { with(Ui) { home.top<ComposeFragment>() } != null && Ui.shows("城市漫步") && Ui.shows("科技") }
    }

    @Test
    fun j73SubscribeTabShowsNewProgramsOfSubscribedAlbums() {
        val u = Ui.newUser()
        // Subscribes the user to album 103 directly in the server data, under its lock; the value
        // is the subscription time.
        synchronized(Ui.state) { u.subscriptions[103L] = System.currentTimeMillis() }
        tab(2)
        // Only the subscribed album's program may show; a program of another album must not.
        Ui.until("updates") { Ui.shows("睡前故事：月亮") && !Ui.shows("城市漫步：咖啡") }
    }

    @Test
    fun anEmptySubscribeTab() {
        Ui.newUser()
        tab(2)
        Ui.until("end of list") { Ui.shows("没有更多了") }
        // With no subscriptions the list reaches its end marker, and no text with a full-width
        // colon, the form the program titles take, is shown.
        assertTrue(Ui.texts().none { it.contains("：") })
    }
}
