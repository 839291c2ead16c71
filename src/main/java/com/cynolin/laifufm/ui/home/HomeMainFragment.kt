/*
 * Runs the home screen: a top bar with Discover, Recommend and Subscribe tabs, a ViewPager2 of
 * channel pages, a channel menu popup and a drawer button. setupView wires the clicks and starts
 * collectors bound to the view lifecycle, most of them active only while STARTED. The view model's
 * page flow drives updatePageTabs, which shows the pager and channel menu only for Recommend and
 * otherwise draws a Compose page in cmpTest. The first non-empty channel list builds the pager
 * once and restores the last channel. After that, channel changes pass through ChannelPageCallback
 * or selectChannel into dispatchChannel and shared flows.
 */
package com.cynolin.laifufm.ui.home

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import by.kirich1409.viewbindingdelegate.viewBinding
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.ClickReporter
import app.ui.binding.MaskBinding
import com.cynolin.laifufm.ui.search.SearchLp
import com.cynolin.laifufm.ui.sidebar.MySpaceLp
import com.cynolin.laifufm.ui.widget.ComposeActLp
import com.cynolin.laifufm.util.ChannelItem
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseFragment
import app.ui.AppLogger
import app.ui.NetworkMonitor
import app.ui.TipKind
import app.ui.UiFactory
import discover.DiscoverTabScreen
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.applyWindowInsets
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.clearDividers
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.repeatOnLifecycleOwner
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setTextColorRes
import app.playlist.TalviNixManager
import kotlinx.coroutines.delay
import observer.FragmentObserver
import app.telrelor.AlbumStatsRefresher
import app.telrelor.ChannelPopup
import app.telrelor.GlobalFloatingPlayer
import app.telrelor.FloatingPlayerState
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import popup.GuideManager
import app.telrelor.MuteController
import popup.PageStateHolder
import app.telrelor.PopupPosition
import app.telrelor.TipsHelper
import app.home.SearchFrag
import app.talvinix.applyStroke
import app.ui.subscribe.SubscribeProgramsList
import kotlinx.coroutines.launch

class HomeMainFragment : BaseFragment(R.layout.layout_frag_home_main) {
    private val TAG = "HomeMainFrag"
    /**
     * Binds through requireView(), so it may only be read while the fragment has a view, between
     * view creation and onDestroyView.
     */
    val vb: MaskBinding by viewBinding { fragment: Fragment -> MaskBinding.bind(fragment.requireView()) }
    /**
     * Created in setupView and dismissed in onDestroyView; it is null before setupView, which is
     * why every call uses a safe call.
     */
    private var menuPopupView: ChannelPopup? = null
    private val viewModel: HomeViewModel by viewModels()

    override fun onDestroyView() {
        // Dismissed before super so the popup anchored to tvChannelMenu does not stay up once the
        // view is gone.
        menuPopupView?.dismissPopup()
        super.onDestroyView()
    }

    public override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the space screen opened by the drawer
        // button, so the album-stat dot is recomputed.
        AlbumStatsRefresher.refreshStats()
    }

    override fun setupView(): Unit {
        // The popup calls selectChannel with the picked index and channel.
        menuPopupView = ChannelPopup(vb.tvChannelMenu, ::selectChannel)
        (requireActivity() as HomeAct).setMaskView(vb.maskView)
        // Only the left, top and right insets are applied to the drawer; the bottom padding is
        // forced to 0.
        vb.root.applyWindowInsets(false) { vb.mainDrawer.setPadding(it.left, it.top, it.right, 0) }
        setupTopBar()
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            UserProfile.userState.collect { userState -> with(UiFactory) { vb.drawerMenu.loadThumbnail(userState.info.avatar) } }
        }
        vb.drawerMenu.setOnClickListener {
            // Clears the album-stat changed state before opening the space screen, which hides
            // icAlbumStatRed through the flow collected below.
            AlbumStatsRefresher.resetStatsChanged()
            startAct(ComposeActLp(MySpaceLp))
        }
        vb.ivSearch.setOnClickListener {
            peStartFrag(ActivityUtils.createFragment(::SearchFrag, SearchLp(false)))
            ClickReporter.searchClick(1)
        }

        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            // A true value shows the later-listen dot and starts a separate waiting loop, so each
            // true emission can start another loop.
            TalviNixManager.talviNixStatus.collect { show3 ->
                vb.icLaterListenRed.visibility = if (show3) View.VISIBLE else View.GONE
                if (show3) viewLifecycleScope.launch {
                    // Wait until a channel page is on top and the drawer is closed before showing the tip
                    while (true) {
                        // The tip waits while some other fragment sits last in this manager or the
                        // drawer is open, and polls again every 1.5 s until both conditions pass.
                        val fragments = parentFragmentManager.fragments
                        if (fragments.lastOrNull() is HomeFragment && !HomeAct.drawerOpenFlow.value) {
                            TipsHelper.showTipIfAllowed(vb.drawerMenu, TipKind.LATER_LISTEN, this@HomeMainFragment, PopupPosition(false, 12.dpToPx()), 16)
                            break
                        }
                        delay(1500L)
                    }
                }
            }
        }
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            // The mute dot follows only the muteRedDot field of the saved hint settings.
            LocalData.saveHintFlow.collect { setting -> vb.icMuteRed.visibility = if (setting.muteRedDot) View.VISIBLE else View.GONE }
        }
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            AlbumStatsRefresher.getStatsChangedFlow().collect { showRed ->
                    AppLogger.logDebug("devtag", "showRed: $showRed")
                    vb.icAlbumStatRed.visibility = if (showRed) View.VISIBLE else View.GONE
                }
        }
        // Disposes the composition when the view leaves the window; updatePageTabs also disposes
        // it directly when Recommend is shown.
        vb.cmpTest.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        // Up to 20 pages on each side stay alive, so channel pages keep their state while the user
        // switches between them.
        vb.viewPager.offscreenPageLimit = 20
        // Swiping is off, so pages change only through setCurrentItem, from the channel menu or
        // the restore step below.
        vb.viewPager.isUserInputEnabled = false
        // launchWhenStarted suspends the collector below STARTED instead of cancelling it.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.events.collect { value ->
                if (value == true && !LocalData.saveHintFlow.value.verticalHint) {
                    viewLifecycleScope.launch {
                        delay(3000L)
                        vb.llVerticalHint.visibility = View.VISIBLE
                        vb.riveVerticalHint.play()
                        delay(3500L)
                        vb.riveVerticalHint.stop()
                        vb.llVerticalHint.visibility = View.GONE
                        LocalData.updateSaveHint { it.verticalHint = true }
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Maps the activity's tab index to a page, for example 0 to Discover, 2 to Subscribe
            // and 1 or 5 to Recommend.
            HomeAct.tabCountFlow.collect { index ->
                // 0 is Discover, 2 is Subscribe, any other index is Recommend
                selectTab(when (index) { 0 -> HomeTab.Discover; 2 -> HomeTab.Subscribe; else -> HomeTab.Recommend })
            }
        }

        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            NetworkMonitor.showReload.collect { show -> vb.cmpReload.visibility = if (show) View.VISIBLE else View.GONE }
        }
        vb.cmpReload.apply { setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool); setContent { ReloadView() } }
        // The click handler checks the network before retrying.
        vb.cmpReload.setOnClickListener(::onReloadClick)

        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            viewModel.channels.collect { list ->
                if (list.isNotEmpty() && vb.viewPager.adapter == null) {
                    vb.viewPager.adapter = ChannelPagerAdapter(requireActivity(), list)
                    // The callback and the adapter read the same list, so a page position always
                    // maps to the same ChannelItem.
                    vb.viewPager.registerOnPageChangeCallback(ChannelPageCallback(this@HomeMainFragment, list))
                    val play = LocalData.playListFlow.value
                    var pos = 0
                    // Restore the last played channel if it was played within the last six hours
                    if (HomeAct.isEnabled() && ! play.notSet && System.currentTimeMillis() - play.time < 6 * 3600000L) {
                        pos = list.indexOfFirst { it.channelId == play.channelId };
                        if (pos < 0) pos = 0
                    }
                    vb.viewPager.setCurrentItem(pos)
                    // Dispatched explicitly because setCurrentItem(0) on a pager already at 0
                    // reports no page change. For a restored position above 0 the callback may
                    // dispatch as well.
                    dispatchChannel(list[vb.viewPager.currentItem])
                    HomeViewModel3.getCardIdxFlow().value = list[vb.viewPager.currentItem].channelId
                }
            }
        }

        // One controller serves every page emission; updatePageTabs turns it on only for
        // Recommend.
        val muteController = MuteController(this, vb.ivMute, viewModel.muteOnLaunch, viewModel.loading)
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            viewModel.page.collect { tab -> updatePageTabs(tab, muteController) }
        }

        // Shows the first-run tips one after another
        viewLifecycleOwner.repeatOnLifecycleOwner(Lifecycle.State.STARTED) {
            // Each emission of the tips map retries all three tips in this order and leaves the
            // decision to TipsHelper.
            TipsHelper.tipsMapFlow.collect {
                TipsHelper.showTipIfAllowed(vb.ivSearch, TipKind.SEARCH, this@HomeMainFragment, PopupPosition(false, 16.dpToPx()), 12)
                TipsHelper.showTipIfAllowed(vb.tvPageDiscover, TipKind.EXPLORE, this@HomeMainFragment, PopupPosition(false), 12)
                TipsHelper.showTipIfAllowed(vb.drawerMenu, TipKind.MuteTip, this@HomeMainFragment, PopupPosition(false, 12.dpToPx()), 16)
            }
        }
        // Registered after all collectors and listeners are set up.
        GuideManager.register(this)
        FragmentObserver.observe(this)
    }

    private fun onReloadClick(it: View) {
        val isOnline = NetworkMonitor.onlineFlow.value
        // When offline it only shows an error toast and returns, leaving the failure state and the
        // page anchor as they are.
        if (! isOnline) {
            UiFactory.errorToastText("网络不通，请检查网络").show(this)
            return
        }
        // Order: mark the failure cleared, drop the anchor program of the page on screen, then
        // signal the reload. tryEmit does not suspend; it returns false if the flow cannot take
        // the value at once.
        NetworkMonitor.failureCleared.value = true
        // Clears the anchor of the channel page shown (pages are tagged "f" + position).
        (requireActivity().supportFragmentManager.findFragmentByTag("f${vb.viewPager.currentItem}") as? HomeFragment)
            ?.vm?.getHomeState()?.clearAnchorProgram()
        NetworkMonitor.eventFlow.tryEmit(Unit)
    }

    @Composable
    private fun renderTopPage(tabId: HomeTab) {
        // Recommend draws nothing here because that tab shows the pager instead. The floating
        // player is drawn for the other tabs.
        when (tabId) {
            HomeTab.Discover -> DiscoverTabScreen()
            HomeTab.Subscribe -> SubscribeProgramsList(null)
            HomeTab.Recommend -> {}
        }
        GlobalFloatingPlayer()
    }

    private fun selectTab(tab: HomeTab) {
        // Only updates the view model; the visuals change later, when the page flow reaches
        // updatePageTabs.
        viewModel.selectPage(tab)
    }

    private fun dispatchChannel(channel: ChannelItem) { menuPopupView?.showChannel(channel) }

    /** Handles a channel picked from the channel menu. */
    private fun selectChannel(index: Int, channel: ChannelItem) {
        // A different index moves the pager without animation, and ChannelPageCallback does the
        // dispatch and reporting. Re-picking the current page does not fire the callback, so those
        // steps run here, without the tipIndex reset or the card index update.
        if (vb.viewPager.currentItem != index) {
            vb.viewPager.setCurrentItem(index, false)
        } else {
            dispatchChannel(channel)
            ClickReporter.reportChannelChange(channel.channelId)
            HomeEvents.channelShown.tryEmit(channel.channelId)
        }
    }

    /**
     * Opens or closes the popup with the current list and the pager's current position.
     */
    private fun onChannelMenuClick(it: View) { menuPopupView?.togglePopup(getChannels(), vb.viewPager.currentItem) }

    private fun onTopPageClick(tab: HomeTab) {
        selectTab(tab)
        AlbumStatsRefresher.refreshStats()
        ClickReporter.reportClickType53(tab.no53Type)
    }

    /** Update the selected tab visual state and show/hide channel menu. */
    private fun updatePageTabs(tabState: HomeTab, muteController: MuteController) {
        // Only Recommend shows the pager, channel menu and mask and turns the mute control on; the
        // other tabs show the Compose page.
        val isDiscover = tabState == HomeTab.Discover
        val isRecommend = tabState == HomeTab.Recommend
        val isSubscribe = tabState == HomeTab.Subscribe
        styleTabView(vb.tvPageDiscover, selected = isDiscover)
        styleTabView(vb.tvPageRecommend, isRecommend)
        styleTabView(vb.tvPageSubscribe, isSubscribe)
        val show = isRecommend
        HomeAct.isMaskShownFlow.value = show
        vb.tvChannelMenu.visibility = if (show) View.VISIBLE else View.GONE
        vb.viewPager.visibility = if (show) View.VISIBLE else View.GONE
        muteController.setActive(show)
        vb.cmpTest.visibility = if (show) View.GONE else View.VISIBLE
        // Recommend disposes the Compose page and returns early, skipping the popup dismissal, the
        // state reset and the floating player.
        if (show) { vb.cmpTest.disposeComposition(); return }
        menuPopupView?.dismissPopup()
        PageStateHolder.reset()
        // The floating mini player stands over the Discover and Subscribe pages while a program is loaded.
        if (LfExoPlayerManager.getInstance()?.currentItem != null) FloatingPlayerState.show()
        // setContent replaces whatever the previous tab drew.
        vb.cmpTest.setContent { renderTopPage(tabState) }
    }


    private fun styleTabView(view: TextView, selected: Boolean) {
        view.setTextColorRes(if (selected) R.color.tab_text_selected else R.color.tab_text_normal)
        val bgColorRes = if (selected) R.color.tab_bg_selected else R.color.tab_bg_normal
        val bgColor = view.context.resolveColor(bgColorRes)
        // Reuses an existing GradientDrawable background or creates one; mutate() keeps the color
        // change from reaching other views that share the same drawable state.
        val drawable = view.background as? GradientDrawable ?: GradientDrawable()
        drawable.mutate()
        drawable.setColor(bgColor)
        // Selected and unselected tabs share a 40 dp corner radius; only color and elevation
        // differ.
        drawable.cornerRadius = 40.dpToPx().asFloat()
        view.background = drawable
        view.elevation = if (selected) 4.dpToPx().asFloat() else 0f
    }

    class ChannelPagerAdapter(
        act: FragmentActivity,
        private val tabs: List<ChannelItem>
    ) : FragmentStateAdapter(act) {
        override fun getItemCount() = tabs.size
        /**
         * FragmentStateAdapter tags each page "f" plus its item id, which defaults to the
         * position, so onReloadClick can find the page by position.
         */
        override fun createFragment(position: Int): Fragment = ActivityUtils.createFragment(::HomeFragment, HomeLp(tabs[position].channelId))
    }

    /**
     * Reads the current list value, which can be empty before the channels load.
     */
    private fun getChannels() = viewModel.channels.value

    private fun setupTopBar() {
        listOf(
            vb.tvPageDiscover to HomeTab.Discover,
            vb.tvPageRecommend to HomeTab.Recommend,
            vb.tvPageSubscribe to HomeTab.Subscribe,
        ).forEach { (tv, tab) -> tv.setOnClickListener { onTopPageClick(tab) } }

        // Channel menu (always outlined)
        vb.tvChannelMenu.apply {
            val bgColor = context.resolveColor(R.color.tab_bg_normal)
            val bg = background as? GradientDrawable ?: GradientDrawable()
            bg.mutate()
            bg.setColor(bgColor)
            bg.cornerRadius = 40.dpToPx().asFloat()
            // Only the channel menu gets a stroke; the page tabs are styled by styleTabView.
            bg.applyStroke(R.color.channel_menu_stroke)
            background = bg
        }
        vb.tvChannelMenu.setOnClickListener(::onChannelMenuClick)

        vb.layoutTopPages.clearDividers()
        vb.mainDrawer.clearDividers()
    }

    inner class ChannelPageCallback(
        private val owner: HomeMainFragment,
        private val channels: List<ChannelItem>
    ) : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Position indexes the list captured at registration, the same list the adapter uses.
            owner.dispatchChannel(channels[position])
            ClickReporter.reportChannelChange(channels[position].channelId)
            // Every page change sets the tip index back to 0.
            TipsHelper.tipIndex.value = 0
            HomeEvents.channelShown.tryEmit(channels[position].channelId)
            // Publishes the selected channel id as the card index, as the restore step does after
            // the first load.
            HomeViewModel3.getCardIdxFlow().value = channels[position].channelId
        }
    }
}
