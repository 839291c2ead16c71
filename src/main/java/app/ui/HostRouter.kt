/*
 * Maps each launch-parameter class to what should open for it, and hands these tables to
 * LaunchNavigator through the overridden accessors. Entries in the fragment table resolve to a
 * constructor reference, and entries in the activity table resolve to an Activity class. The
 * bundle and intent tables start empty. Dispatch adds no routing of its own and just runs the
 * supplied start action.
 */
package app.ui

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.album.AlbumFrag
import app.album.ReportView
import app.ui.bubble.ComposeBottomDialogFragment
import app.ui.bubble.ComposeFragment
import app.home2.EditMyAlbumFrag
import app.home2.GenderSelectRow
import app.home2.NicknameEditPage
import app.host.HostEditFragment
import app.host.HostListFragment
import app.login.OtpFragment
import app.settings.AboutScreen
import app.settings.AccountScreen
import app.settings.FeedbackPage
import app.settings.PersonalSettingsPage
import app.settings.ThemeSettingsPage
import app.telrelor.ShareFragment
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.album.ReportLp
import com.cynolin.laifufm.ui.custom.CreateHostLp
import com.cynolin.laifufm.ui.custom.SelectHostLp
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.cynolin.laifufm.ui.login.LoginAct2
import com.cynolin.laifufm.ui.login.LoginCodeLp
import com.cynolin.laifufm.ui.login.LoginPhoneLp
import com.cynolin.laifufm.ui.setting.AboutLp
import com.cynolin.laifufm.ui.setting.AccountLp
import com.cynolin.laifufm.ui.setting.BackgroundLp
import com.cynolin.laifufm.ui.setting.FeedbackLp
import com.cynolin.laifufm.ui.setting.MoreSettingLp
import com.cynolin.laifufm.ui.sidebar.EditMyAlbumLp
import com.cynolin.laifufm.ui.sidebar.ProfileEditGenderLp
import com.cynolin.laifufm.ui.sidebar.ProfileEditNameLp
import com.cynolin.laifufm.ui.widget.ComposeAct
import com.cynolin.laifufm.ui.widget.ComposeActLp
import com.cynolin.laifufm.ui.widget.ComposeBottomDialogLp
import com.cynolin.laifufm.ui.widget.ComposeLpWrap
import com.github.dravedor.utils.ext.LaunchParams
import com.github.dravedor.utils.ui.LaunchNavigator
import kotlin.reflect.KClass

/**
 * 全局路由表：LaunchParams 到页面 / Activity 的映射。
 */
object HostRouter : LaunchNavigator() {

    /**
     * Keys are exact KClass values, and if a key were listed twice hashMapOf would keep the later
     * pair. Each value is a no-argument constructor reference, so every call builds a fresh
     * Fragment rather than handing back a shared one.
     */
    private val lpFactories = hashMapOf<KClass<*>, () -> Fragment>(
        LoginCodeLp::class to ::OtpFragment,

        ShareDialogLp::class to ::ShareFragment,

        AccountLp::class to ::AccountScreen,
        AboutLp::class to ::AboutScreen,
        BackgroundLp::class to ::ThemeSettingsPage,

        AlbumLp::class to ::AlbumFrag,
        ReportLp::class to ::ReportView,

        MoreSettingLp::class to ::PersonalSettingsPage,

        CreateHostLp::class to ::HostEditFragment,
        SelectHostLp::class to ::HostListFragment,

        ComposeLpWrap::class to ::ComposeFragment,

        ComposeBottomDialogLp::class to ::ComposeBottomDialogFragment,
        FeedbackLp::class to ::FeedbackPage,
        EditMyAlbumLp::class to ::EditMyAlbumFrag,
        ProfileEditNameLp::class to ::NicknameEditPage,
        ProfileEditGenderLp::class to ::GenderSelectRow,
    )

    /**
     * Parameter classes that open an Activity instead of a fragment; for example, LoginPhoneLp
     * maps to LoginAct2.
     */
    private val lpToActivity = hashMapOf<KClass<*>, KClass<*>>(
        LoginPhoneLp::class to LoginAct2::class,

        ComposeActLp::class to ComposeAct::class,
    )

    /**
     * Returns the map itself, not a copy, so an entry a caller adds or removes changes this
     * router's table for every later lookup.
     */
    override fun fragmentFactories(): HashMap<KClass<*>, () -> Fragment> = lpFactories

    override fun callbackFactories(): HashMap<KClass<*>, KClass<*>> = lpToActivity

    /**
     * Starts empty and nothing in this object fills it, so any builder must be added through the
     * map that bundleFactories returns.
     */
    private val extraFactories = hashMapOf<KClass<*>, (LaunchParams) -> Bundle?>()

    private val extraActivities = hashMapOf<KClass<*>, (LaunchParams) -> Intent?>()

    override fun bundleFactories(): HashMap<KClass<*>, (LaunchParams) -> Bundle?> = extraFactories

    override fun intentFactories(): HashMap<KClass<*>, (LaunchParams) -> Intent?> = extraActivities

    /** 把所有 LaunchParams 直接在当前宿主启动。 */
    override fun dispatchLaunch(lp: LaunchParams, startAct: () -> Unit) {
        // Runs the start action at once on the caller's thread and ignores lp, so every parameter
        // type launches in the current host.
        startAct()
    }
}
