/*
 * Drives the app through Robolectric as a user would, through the custom-host jobs, and checks the
 * results both on screen and in the server state that StubbedApp holds. Each test starts from a
 * logged-in user that loggedInUser writes into that state and into UserProfile. Tests open
 * activities through next, home and pickerFromDrawer, then poll with waitFor, which moves the
 * paused main looper on in 16 ms frames while real time passes for background work. Views are
 * found by their visible text through allViews and texts, and Compose content through the
 * semantics tree. Taps go through performClick or the OnClick semantics action. The front and
 * opened fields record each controller built, so next can send the previous activity to the
 * background and closeActivities can tear all of them down in reverse.
 */
package com.cynolin.laifufm

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.host.AgreementFragment
import app.host.HostEditFragment
import app.host.HostListFragment
import app.host.VoiceNoteEditFragment
import app.host.VoiceSampleDialog
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.BindingViewHolder
import app.telrelor.ShareFragment
import app.ui.binding.ItemHostBinding
import com.cynolin.laifufm.stub.HostRec
import com.cynolin.laifufm.stub.StubState
import com.cynolin.laifufm.stub.UserRec
import com.cynolin.laifufm.ui.SplashAct
import com.cynolin.laifufm.ui.create.PendingProgInfo
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.custom.CustomHostLp
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.voice.VoiceMessenger
import com.cynolin.laifufm.ui.voice.WsRecvData
import com.cynolin.laifufm.ui.voice.WsRecvDataMsg
import com.cynolin.laifufm.ui.voice.WsRecvHeader
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The custom AI host jobs (J96-J106) from the app's start against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")  // a phone's screen: the chat page holds its strip, chat, examples and input
class HostJobsTest {
    /**
     * A getter, so each use reads StubbedApp.server.state afresh instead of keeping one object
     * from construction.
     */
    private val state get() = StubbedApp.server.state
    /**
     * Set before every test; tests compare its selected hosts, invites and flags with what the app
     * did.
     */
    private lateinit var user: UserRec

    @Before
    fun loggedInUser() {
        // The activity stack is held on BaseActivity itself and outlasts a single test, so it is
        // emptied before the app starts again.
        BaseActivity.activityStack.clear()
        // With the Choreographer paused, frame callbacks run only when the main looper's clock is
        // moved on, which steps does.
        ShadowChoreographer.setPaused(true)
        // newId is called twice, so the phone number comes from the second id, not the user's: a
        // second id of 123 gives "13700000123", and the modulo keeps at most eight digits after
        // the prefix.
        user = synchronized(state) {
            UserRec(state.newId(), "137%08d".format(state.newId() % 100_000_000)).also {
                it.guideFinished = true
                state.users[it.id] = it
                // Requests carrying "t<id>" resolve to this user, matching the token written into
                // UserProfile below.
                state.tokens["t${it.id}"] = it.id
            }
        }
        // Gives the app the same id and token locally, so it starts already logged in as this
        // server user without the login screens.
        UserProfile.updateUser { it.info = UserProfile.UserInfo(userId = user.id, token = "t${user.id}", nickname = user.nickname, guideFinished = true) }
        // Granted up front so the microphone and image permission checks pass without a system
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)
    }

    // ----- J96 / J98: the host picker -----

    @Test
    fun drawerEntryOpensTheHostPickerWithTheServersHosts() {
        val picker = pickerFromDrawer()
        assertTrue(picker.supportFragmentManager.fragments.any { it is HostListFragment })
        // Rows are read from RecyclerView children after a forced layout, so both server hosts
        // must be bound before the wait ends.
        waitFor { rowNames(picker).containsAll(listOf("老周", "星星")) }
    }

    @Test
    fun tickingAHostInThePickerSavesTheSelection() {
        val picker = pickerFromDrawer()
        waitFor { row(picker, "老周") != null }
        row(picker, "老周")!!.ivCheck.performClick()
        // selectedHosts holds pairs whose first part is the host id; the list must be exactly [11]
        // afterwards.
        waitFor { synchronized(state) { user.selectedHosts.map { it.first } } == listOf(11L) }
    }

    @Test
    fun deletingOneOfMyHostsRemovesItFromServerAndList() {
        val mine = myHost("旧主播")
        val picker = pickerFromDrawer()
        waitFor { row(picker, "旧主播") != null }
        // rowHolder casts to FullHostViewHolder, whose leadingIcon is the control tapped here.
        rowHolder(picker, "旧主播")!!.leadingIcon.performClick()
        // Both must hold together: the record gone from the server and no row left with that name.
        waitFor { synchronized(state) { mine.id !in state.hosts } && row(picker, "旧主播") == null }
    }

    // ----- J99: create a program by chatting -----

    @Test
    fun chatScreenShowsThePageMetaAndAMadeProgramGoesHome() {
        val home = home()
        // Starts CustomHostAct directly; next then picks up the queued intent and builds it.
        ActivityUtils.startActivity(home, CustomHostAct::class, null, null)  // the Discover banner and the card's create button
        val chat = next()
        // These texts come from Compose, so they are read through semantics rather than views.
        waitFor { composeTexts(chat).containsAll(listOf("创作节目", "聊聊今天的科技新闻", "创建主持人", "老周")) }
        composeClick(chat, "老周")
        waitFor { synchronized(state) { user.selectedHosts.map { it.first } } == listOf(11L) }
        composeClick(chat, "×")  // the create-host guide
        // Closing the guide must both set hostGuideHidden on the server and remove its text from
        // the screen.
        waitFor { synchronized(state) { user.hostGuideHidden } && "创建一个属于你的主持人" !in composeTexts(chat) }
        composeClick(chat, "讲一个关于月亮的故事")
        waitFor { "讲一个关于月亮的故事" in composeTexts(chat) }
        // The hosts answer over the voice WebSocket: a guide question, then the program they made.
        val ask = WsRecvData("chat", JsonPrimitive(""), null, null, null,
            chatResponse = com.cynolin.laifufm.ui.voice.CreateChatResponse("想听多长的？", listOf("5分钟", "10分钟")))
        // The reply is pushed straight into the session's messages flow, so the chat screen
        // receives it as if it had come over the socket.
        VoiceMessenger.apiSession().messages.tryEmit(WsRecvDataMsg(WsRecvHeader("chat", null), ask))
        waitFor { composeTexts(chat).containsAll(listOf("想听多长的？", "10分钟")) }
        // Takes the first program in the server state; its id and album fill the metadata below,
        // and the id is checked once the screen closes.
        val p = synchronized(state) { state.programs.values.first() }
        // stream_program_id carries p.id, which PendingProgInfo must hold after the create message
        // is handled.
        val info = Gson().toJsonTree(mapOf("album_cover" to "", "album_cover_thumbnail" to "", "album_id" to p.albumId,
            "album_name" to "", "create_id" to "cr${p.id}", "opening_aside_url" to listOf<String>(),
            "stream_program_id" to p.id, "title_placeholder" to p.name, "is_public" to false))
        val made = WsRecvData("create", JsonPrimitive("1"), null, null, null, metadata = info)
        VoiceMessenger.apiSession().messages.tryEmit(WsRecvDataMsg(WsRecvHeader("create", null), made))
        // A finishing chat screen, the pending program id and a started HomeAct together show the
        // made program was handed home.
        waitFor { chat.isFinishing }
        assertEquals(p.id, PendingProgInfo.info?.streamProgramId)
        assertEquals(HomeAct::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun theCreateLimitStopsANewHost() {
        // Three hosts of the user's own reach the limit the toast names.
        repeat(3) { myHost("主播$it") }
        val chat = chatScreen()
        waitFor { "创建主持人" in composeTexts(chat) }
        composeClick(chat, "创建主持人")
        waitFor { "最多创建3位主持人" in toasts() }
        // No editor may have been added after the refused tap.
        assertFalse(chat.supportFragmentManager.fragments.any { it is HostEditFragment })
    }

    // ----- J100 / J106: create or edit a host -----

    @Test
    fun aNewHostIsSavedFromTheEditorAndListed() {
        val picker = pickerFromDrawer()
        val editor = openEditorFromPlaceholder(picker)
        typeInto(editor, "主持人名称", "小雨")
        // The last EditText in the editor takes the personality text; steps then lets the looper
        // handle the change before saving.
        editor.view!!.allViews().filterIsInstance<EditText>().last().setText("爱笑的天气预报员")
        steps()
        click(editor.requireView(), "保存")
        waitFor { synchronized(state) { state.hosts.values.any { it.ownerId == user.id && it.name == "小雨" && it.personality == "爱笑的天气预报员" } } }
        // Saved without an avatar: "later" goes back to the list, where the host waits unfinished.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "稍后操作")
        // Done once HostListFragment is on top again and the new row's statusView is visible.
        waitFor { picker.supportFragmentManager.fragments.lastOrNull() is HostListFragment && rowHolder(picker, "小雨")?.statusView?.visibility == View.VISIBLE }
    }

    @Test
    fun savingWithoutTheRequiredAvatarWarnsOfTheUnfinishedField() {
        val editor = openEditorFromPlaceholder(pickerFromDrawer())
        typeInto(editor, "主持人名称", "小雨")
        click(editor.requireView(), "保存")
        // Passes when the showing dialog has a line naming the avatar field in quotes, the field
        // left empty here.
        waitFor { dialogText().any { it.contains("\"头像\"") } }
    }

    // ----- J101-J103: the voice of a host -----

    @Test
    fun cloningMyVoiceGoesThroughTheAgreementToTheSampleSheetAndKeepsTheVoice() {
        val editor = openEditorFromPlaceholder(pickerFromDrawer())
        click(editor.requireView(), "克隆我的音色")
        val agreement = waitForFragment<AgreementFragment>(editor)
        waitFor { "《声音克隆服务协议》" in agreement.requireView().allViews().filterIsInstance<TextView>().map { it.text.toString() } }
        // The consent box is ticked before the continue button is tapped.
        click(agreement.requireView(), "我已阅读并同意")
        click(agreement.requireView(), "同意并继续")
        val sample = waitForFragment<VoiceSampleDialog>(editor)
        waitFor { sample.view?.let { texts(it) }?.contains("今天天气很好，我们一起去公园散步吧。") == true }
        // The server answers the recorded sample with the cloned voice.
        val voice = JsonObject().apply { addProperty("voice_url", "${state.baseUrl}/static/audio/voice-1.wav"); addProperty("voice_id", 77); addProperty("voice_note", "我的声音") }
        VoiceMessenger.apiSession().messages.tryEmit(WsRecvDataMsg(WsRecvHeader("create", null), WsRecvData("voice", voice, null, null, null)))
        // The sheet must be gone and the voice's note shown in the editor before the host is named
        // and saved.
        waitFor { !sample.isAdded && "我的声音" in texts(editor.requireView()) }
        typeInto(editor, "主持人名称", "有声")
        click(editor.requireView(), "保存")
        waitFor { synchronized(state) { state.hosts.values.any { it.ownerId == user.id && it.name == "有声" && it.voiceId == 77 } } }
    }

    @Test
    fun theClonedVoiceIsRenamedThenDeleted() {
        // voice = true gives the host voice id 5, a URL and the note the editor must show first.
        val mine = myHost("有声", voice = true)
        val picker = pickerFromDrawer()
        val editor = openEditorOf(picker, "有声")
        waitFor { "原来的声音" in texts(editor.requireView()) }
        voiceMenu(editor, "原来的声音", "修改备注")
        val note = waitForFragment<VoiceNoteEditFragment>(editor)
        // The note fragment's first EditText takes the new note.
        note.requireView().allViews().filterIsInstance<EditText>().first().setText("新的备注")
        steps()
        click(note.requireView(), "确认")
        waitFor { "新的备注" in texts(editor.requireView()) }
        click(editor.requireView(), "完成")
        // The rename reaches the server only after the done button is tapped.
        waitFor { synchronized(state) { mine.voiceNote } == "新的备注" }

        val again = openEditorOf(picker, "有声")
        waitFor { "新的备注" in texts(again.requireView()) }
        voiceMenu(again, "新的备注", "删除音色")
        // The delete needs the confirmation dialog's button after the menu item.
        click(ShadowDialog.getLatestDialog().window!!.decorView, "删除")
        // With no voice left, the editor offers cloning again.
        waitFor { "克隆我的音色" in texts(again.requireView()) }
        click(again.requireView(), "完成")
        // Both voiceId and voiceUrl must be cleared on the server.
        waitFor { synchronized(state) { mine.voiceId == null && mine.voiceUrl == null } }
    }

    // ----- J104: a friend's voice is ready -----

    @Test
    fun aFriendsVoiceReadyIsTakenIntoTheHostsEditor() {
        val mine = myHost("等声音")
        // An invite keyed by a fresh id points at this host, so a friend's voice is waiting when
        // home opens.
        synchronized(state) { user.invites[state.newId()] = mine.id }
        home()
        waitFor { dialogText().contains("立刻使用朋友音色") }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "立刻使用朋友音色")
        val custom = next()
        assertTrue(custom is CustomHostAct)
        // HostEditFragment may be added after the activity starts, so it is waited for before
        // being fetched.
        waitFor { (custom as FragmentActivity).supportFragmentManager.fragments.any { it is HostEditFragment } }
        val editor = custom.let { it as FragmentActivity }.supportFragmentManager.fragments.first { it is HostEditFragment }
        waitFor { "好友录制的声音" in texts(editor.requireView()) }
        // Accepting consumes the invite on the server and gives the host the friend's voice note.
        assertTrue(synchronized(state) { user.invites.isEmpty() && mine.voiceNote == "好友录制的声音" })
    }

    @Test
    fun decliningAFriendsVoiceLeavesTheHostAsItWas() {
        val mine = myHost("不要了")
        synchronized(state) { user.invites[state.newId()] = mine.id }
        home()
        waitFor { dialogText().contains("立刻使用朋友音色") }
        click(ShadowDialog.getLatestDialog().window!!.decorView, "取消")
        // Declining still empties the invites, yet the host keeps a null voiceId and no activity
        // is started.
        waitFor { synchronized(state) { user.invites.isEmpty() } }
        assertNull(synchronized(state) { mine.voiceId })
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    // ----- J105: a shared host by link -----

    @Test
    fun aSharedHostLinkAddsTheHostAndOpensThePicker() {
        val uuid = "share-${user.id}"
        // The uuid maps to host 12 in the server state.
        synchronized(state) { state.hostShares[uuid] = 12L }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("laifu://open?type=receiveHost&shareUuid=$uuid"))
        splash(link)
        // The link passes through HomeAct before the picker starts.
        next() // HomeAct
        val picker = next()
        assertTrue(picker is CustomHostAct)
        // Receiving the share gives the user a host of their own with that name.
        assertTrue(synchronized(state) { state.hosts.values.any { it.ownerId == user.id && it.name == "星星" } })
    }

    // ----- helpers: the app as a user drives it -----

    private fun steps(n: Int = 10) = repeat(n) {
        // One step moves the main looper 16 ms, about one frame, and sleeps 2 ms of real time; the
        // default 10 steps make 160 ms of app time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(2)
    }

    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // runCatching turns a thrown exception into false, so lookups such as first { } or !!
        // failing because a view is not there yet just mean keep waiting; the 15 s deadline is
        // real time.
        while (!runCatching(cond).getOrDefault(false)) {
            check(System.currentTimeMillis() < deadline) { "timed out on ${front?.get()?.javaClass?.simpleName}: ${screen()}" }
            steps(1)
        }
    }

    /**
     * Only feeds the timeout message: the front window's view and Compose texts, the showing
     * dialog, every toast and the names in CreateProgramViewModel's pending validation.
     */
    private fun screen(): List<String> = front?.get()?.let { texts(it.window.decorView) + composeTexts(it) }.orEmpty() + dialogText() +
        listOf("toasts: ${toasts()}", "pending: ${app.host.CreateProgramViewModel.getPendingValidation()?.first?.map { it.name }}")

    @After
    fun closeActivities() {
        // Newest first, each lifecycle call in its own runCatching, so one activity already
        // finished or destroyed does not stop the rest.
        opened.reversed().forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        // A final round of steps runs work posted during teardown.
        steps()
    }

    private var front: ActivityController<out Activity>? = null
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Opens the activity the app started last, the one in front going to the background as on a device. */
    private fun next(): Activity {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the first non-null one is kept
        // in intent and not read again.
        waitFor { (intent ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { intent = it }) != null }
        val cls = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
        // A finishing front activity is left alone; otherwise it is paused and stopped, as when
        // another activity covers it.
        front?.takeUnless { it.get().isFinishing }?.pause()?.stop()
        // setup() takes the new activity through create, start and resume and makes it visible.
        front = Robolectric.buildActivity(cls, intent).setup().also { opened += it }
        return front!!.get().also { steps() }
    }

    private fun splash(link: Intent? = null) {
        front = Robolectric.buildActivity(SplashAct::class.java, link).setup().also { opened += it }
    }

    private fun home(): Activity {
        splash()
        return next().also { assertTrue(it is HomeAct) }
    }

    private fun pickerFromDrawer(): CustomHostAct {
        val home = home() as HomeAct
        // openDrawer without animation, then 30 steps, about 480 ms of app time, before the entry
        // is tapped.
        val drawer = home.findViewById<View>(R.id.drawer)!!
        (drawer.parent as DrawerLayout).openDrawer(drawer, false)
        steps(30)
        click(drawer, "自定义主播")
        return next() as CustomHostAct
    }

    private fun chatScreen(): CustomHostAct {
        ActivityUtils.startActivity(home(), CustomHostAct::class, null, null)
        return next() as CustomHostAct
    }

    private fun myHost(name: String, voice: Boolean = false) = synchronized(state) {
        HostRec(state.newId(), name, state.img("mine"), "我的主播", StubState.TYPE_CREATED, ownerId = user.id).also {
            if (voice) { it.voiceUrl = "${state.baseUrl}/static/audio/voice-2.wav"; it.voiceId = 5; it.voiceNote = "原来的声音" }
            state.hosts[it.id] = it
        }
    }

    private fun recycler(act: FragmentActivity) = act.window.decorView.allViews().filterIsInstance<RecyclerView>().first()

    private fun holders(act: FragmentActivity): List<RecyclerView.ViewHolder> {
        val rv = recycler(act)
        // Measuring and laying out at 1080 × 20000 px binds rows far below the screen, so a row
        // that would sit off screen still has a holder; only rows attached after this layout are
        // returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 20000)
        return (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) }
    }

    /**
     * The as? cast gives null when the matching row is another holder type.
     */
    private fun rowHolder(act: FragmentActivity, name: String) = holders(act)
        .firstOrNull { name in texts(it.itemView) } as? app.host.HostListAdapter.FullHostViewHolder

    /**
     * A matching row that is not a BindingViewHolder over ItemHostBinding throws, which waitFor
     * treats as not yet.
     */
    private fun row(act: FragmentActivity, name: String) = holders(act)
        .firstOrNull { name in texts(it.itemView) }?.let { (it as BindingViewHolder).binding as ItemHostBinding }

    private fun rowNames(act: FragmentActivity) = holders(act).flatMap { texts(it.itemView) }

    private fun openEditorFromPlaceholder(picker: CustomHostAct): HostEditFragment {
        // More than one row must exist before the first one is tapped.
        waitFor { holders(picker).size > 1 }
        holders(picker).first().itemView.performClick()
        return editorOf(picker)
    }

    private fun openEditorOf(picker: CustomHostAct, name: String): HostEditFragment {
        // Needs HostListFragment as the last fragment and the named row bound before the avatar is
        // tapped.
        waitFor { picker.supportFragmentManager.fragments.lastOrNull() is HostListFragment && row(picker, name) != null }
        row(picker, name)!!.ivAvatar.performClick()
        return editorOf(picker)
    }

    private fun editorOf(act: CustomHostAct): HostEditFragment {
        waitFor { act.supportFragmentManager.fragments.lastOrNull() is HostEditFragment }
        val editor = act.supportFragmentManager.fragments.last() as HostEditFragment
        // The avatar label showing means the editor's view is built.
        waitFor { "头像" in texts(editor.requireView()) }
        return editor
    }

    private fun voiceMenu(editor: HostEditFragment, note: String, item: String) {
        // The note text must match exactly; its parent is the row, and the first child with a
        // click listener is taken as the menu button.
        val row = editor.requireView().allViews().filterIsInstance<TextView>().first { it.text.toString() == note }.parent as ViewGroup
        (0 until row.childCount).map { row.getChildAt(it) }.first { it.hasOnClickListeners() }.performClick()
        steps()
        // The menu item is looked for in the latest PopupWindow the application showed.
        click(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, item)
    }

    /** Types once the editor has filled the form from the server (a late fill would replace the text). */
    private fun typeInto(editor: HostEditFragment, hint: String, text: String) {
        val field = editor.requireView().allViews().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
        // Sets the text only when it differs, steps, then checks, so a fill that replaces the text
        // is overwritten on the next round until the typed text stays.
        waitFor { if (field.text.toString() != text) field.setText(text); steps(); field.text.toString() == text }
    }

    private inline fun <reified T : androidx.fragment.app.Fragment> waitForFragment(parent: androidx.fragment.app.Fragment): T {
        var found: T? = null
        waitFor {
            found = (parent.childFragmentManager.fragments + parent.parentFragmentManager.fragments +
                parent.childFragmentManager.fragments.flatMap { it.parentFragmentManager.fragments }).filterIsInstance<T>().firstOrNull()
            // A fragment found before its view exists is not returned; the loop goes on until view
            // is non-null.
            found?.view != null
        }
        return found!!
    }

    /**
     * Depth first: the view itself, then each child's subtree in child order.
     */
    private fun View.allViews(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

    private fun texts(v: View) = v.allViews().filterIsInstance<TextView>().filter { it.visibility == View.VISIBLE && isVisibleUp(it) }
        .map { it.text.toString() }.filter { it.isNotBlank() }

    /**
     * Climbs while parents are Views; the view root, not a View, ends the climb as visible.
     */
    private fun isVisibleUp(v: View): Boolean = v.visibility == View.VISIBLE && ((v.parent as? View)?.let(::isVisibleUp) ?: true)

    /** Taps the shown text [text] (the view itself, else its nearest tappable parent inside [root]). */
    private fun click(root: View, text: String) {
        val hits = root.allViews().filterIsInstance<TextView>().filter { it.text.toString() == text && isVisibleUp(it) }
        // A matching view with its own click listener wins; otherwise each hit's ancestors up to
        // and including root are tried, and firstNotNullOf throws when none is tappable.
        val target = hits.firstOrNull { it.hasOnClickListeners() } ?: hits.firstNotNullOf { hit ->
            generateSequence<View>(hit) { v -> (v.parent as? View)?.takeIf { v !== root } }.firstOrNull { it.hasOnClickListeners() }
        }
        target.performClick()
        steps()
    }

    private fun dialogText(): List<String> = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView?.let(::texts) ?: emptyList()

    /** Every toast shown so far (a later one may cover the one looked for). */
    private fun toasts(): List<String> = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).shownToasts.mapNotNull { t -> t.view?.let(::texts)?.firstOrNull() }

    /**
     * Each ViewRootForTest is measured and laid out first so its semantics are current; the
     * unmerged tree keeps each text on its own node.
     */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun semanticsRoots(root: View) =
        root.allViews().filterIsInstance<ViewRootForTest>().map { it.measureAndLayoutForTest(); it.semanticsOwner.unmergedRootSemanticsNode }

    private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

    /**
     * Joins a node's Text values with the default ", " separator, so ["a", "b"] reads "a, b"; a
     * node without text gives "".
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun composeTexts(act: Activity) = semanticsRoots(act.window.decorView).flatMap { it.tree() }.map { it.text() }.filter { it.isNotBlank() }

    private fun composeClick(act: Activity, text: String) = composeClick(act.window.decorView, text)

    private fun composeClick(root: View, text: String) {
        // The first exact match in pre-order; throws if none.
        var node: SemanticsNode? = semanticsRoots(root).flatMap { it.tree() }.first { it.text() == text }
        // Climbs to the nearest ancestor with an OnClick action, since a text often sits inside
        // the clickable node.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        steps()
    }

    @Test
    fun invitingAFriendSavesTheHostAndOpensTheShareSheet() {
        val mine = myHost("求声音")
        val editor = openEditorOf(pickerFromDrawer(), "求声音")
        waitFor { "求声音" in texts(editor.requireView()) }
        click(editor.requireView(), "邀请朋友克隆音色")
        // The invite is recorded on the server against this host's id before the share step is
        // checked.
        waitFor { synchronized(state) { mine.id in user.invites.values } }
        // Either a ShareFragment in the activity or a showing dialog with a share target's label
        // counts.
        waitFor { editor.requireActivity().supportFragmentManager.fragments.any { it is ShareFragment } || "微信好友" in dialogText() }
    }
}
