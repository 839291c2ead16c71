package com.cynolin.laifufm.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.removeFromParent
import app.util.CrashHandler
import app.util.PermissionRequester
import com.cynolin.laifufm.R
import com.cynolin.laifufm.nav.NavEvents
import com.cynolin.laifufm.ui.home.side.MaskView
import com.cynolin.laifufm.ui.sidebar.SidebarFrag
import com.cynolin.laifufm.ui.web.DeepLinkRouter
import com.github.dravedor.utils.ui.SingleFragmentActivity
import com.github.dravedor.utils.ui.addFragment
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The home of a logged-in user: HomeMainFragment (the three tabs) under a drawer that holds
 * SidebarFrag. Its companion carries the home-wide state the pages share.
 */
class HomeAct : SingleFragmentActivity() {

    /** Microphone permission for the hold-to-speak button of the home cards. */
    val navigator = PermissionRequester(this, Manifest.permission.RECORD_AUDIO)

    private var maskView: MaskView? = null

    override fun createInitialFragment(): Fragment = HomeMainFragment()

    /** Pages open over home without removing one: the channel pages share this fragment manager. */
    override fun showFragment(frag: Fragment) = supportFragmentManager.addFragment(frag, containerId, removeCurrent = false)

    override fun setupContainer(): View {
        instance = WeakReference(this)
        val content = super.setupContainer()
        content.removeFromParent()
        val drawer = DrawerLayout(this)
        drawer.addView(content, DrawerLayout.LayoutParams(-1, -1))
        val sidebar = FragmentContainerView(this).apply { id = R.id.drawer }
        drawer.addView(sidebar, DrawerLayout.LayoutParams(300.dpToPx(), -1, Gravity.START))
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                // The tips, the shownotes overlay and the keyboard sit above the drawer, so they
                // close as soon as it starts to move in.
                if (newState != DrawerLayout.STATE_IDLE && !drawerOpenFlow.value) drawerOpening.tryEmit(Unit)
            }

            override fun onDrawerOpened(drawerView: View) {
                drawerOpenFlow.value = true
            }

            override fun onDrawerClosed(drawerView: View) {
                drawerOpenFlow.value = false
            }
        })
        setContentView(drawer)
        // Added after the initial page, so opening a page never removes the drawer's fragment.
        if (supportFragmentManager.findFragmentById(R.id.drawer) == null) {
            supportFragmentManager.beginTransaction().add(R.id.drawer, SidebarFrag()).commit()
        }
        // The trace of the last run's crash, saved by CrashHandler, is shown once on the next start.
        CrashHandler.showCrashDialog()
        return drawer
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tab = intent.getIntExtra("home_top_tab", -1)
        if (tab >= 0) selectTab(tab)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) NavEvents.backFlow.tryEmit(Unit)
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) touchDownFlow.tryEmit(ev.rawX to ev.rawY)
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        drawerOpenFlow.value = false
        super.onDestroy()
    }

    fun setMaskView(view: MaskView) {
        maskView = view
    }

    fun getMaskView(): MaskView = maskView!!

    /** Shows the top tab [index] of HomeMainFragment: 0 Discover, 2 Subscribe, else Recommend. */
    fun selectTab(index: Int) {
        tabCountFlow.tryEmit(index)
    }

    companion object {
        private var instance: WeakReference<HomeAct>? = null

        /** The open HomeAct; throws when none is open. */
        fun getInstance(): HomeAct = instance?.get()!!

        /** Opens home, reusing the open HomeAct and closing the screens above it. */
        fun launch(ctx: Context) {
            val intent = Intent(ctx, HomeAct::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }

        /** Leaves a screen that floats over home (its own player or subtitles) for home itself. */
        fun stopFloating(ctx: Context) = launch(ctx)

        /** Requests a top tab; HomeMainFragment selects it. */
        val tabCountFlow = MutableSharedFlow<Int>(extraBufferCapacity = 1)

        /** Same requests as [tabCountFlow] (1 = Recommend). */
        val eventFlow: MutableSharedFlow<Int> get() = tabCountFlow

        val drawerOpenFlow = MutableStateFlow(false)

        /** Tips are not shown while the drawer is open. */
        val hideTipsFlow: StateFlow<Boolean> get() = drawerOpenFlow

        private val drawerOpening = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

        /** Closes the tip shown. */
        val closeTipsFlow: Flow<Unit> get() = drawerOpening

        /** Closes the shownotes overlay of the cards. */
        val cardEventFlow: Flow<Unit> get() = drawerOpening

        /** Hides the keyboard of the search page. */
        val functionDelegate: Flow<Unit> get() = drawerOpening

        /** Screen point (raw x, raw y) of each touch down in home. */
        val touchDownFlow = MutableSharedFlow<Pair<Float, Float>>(extraBufferCapacity = 1)

        /** Whether the channel list asks for vertical, full-screen cards. */
        val immersiveFlow = MutableStateFlow(false)

        var isMaskShown: Boolean
            get() = immersiveFlow.value
            set(value) {
                immersiveFlow.value = value
            }

        fun verticalMode(): Boolean = isMaskShown

        /** Whether the Recommend tab (pager, channel menu, mask) is shown. */
        val isMaskShownFlow = MutableStateFlow(false)

        /** Restoring the last channel is off while a deep link brings its own program. */
        fun isEnabled(): Boolean = DeepLinkRouter.programFlow.value == null
    }
}
