/*
 * Shows an album screen: a toolbar with a share icon, a header built in code, and a list area. The
 * list area is either one paged program list or two tabbed pages of public and private programs.
 * setupView subscribes the view model to the launch album id and collects albumInfoState. From
 * each state, applyAlbumInfo decides whether the album counts as the user's, and only when that
 * result changes does it rebuild the toolbar title, the header and the list area. The header's own
 * collectors fill in the cover, texts, counts, hosts and subscribe state, and headerGeneration
 * silences collectors of a replaced header. Item popups, dialogs, navigation and click reports
 * hang off the list items and header buttons.
 */
package app.album

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentDialog
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.doOnDetach
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.paging.PagingData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import by.kirich1409.viewbindingdelegate.viewBinding
import app.home2.addFloatingPlayerView
import app.home2.addShareItem
import app.home2.bindDeleteAction
import app.home2.bindStarIcon
import app.home2.bindVisibilityAction
import app.home2.RecommendViewModel
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.applyWindowInsets
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.collectWithLifecycle
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.getDrawableFrom
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.roundCorners
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setDrawables
import app.lifecycle.fragment.setHorizontalPaddingDp
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import app.lifecycle.fragment.strokeRes
import app.ui.UiFactory.loadImage
import app.shownotes.ShownotesDialog
import app.ui.AppLogger
import app.ui.LayoutSpacing
import app.ui.TitleToolbarView
import app.ui.bubble.ActionMenu
import app.ui.bubble.showPopup
import app.ui.collectLoadStates
import app.ui.layout.ToolbarBinding
import app.ui.withLoaderAdapter
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.ClickReporter
import app.ui.binding.CoordinatorTabsBinding
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.album.ReportLp
import com.cynolin.laifufm.ui.home.PlaySequenceController
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.cynolin.laifufm.ui.sidebar.EditMyAlbumLp
import com.cynolin.laifufm.util.AlbumInfo
import com.cynolin.laifufm.util.HomeRecommend
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.FrameFragment
import com.github.dravedor.utils.ui.addToolbarTo
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Reads its AlbumLp launch params afresh in setupView, applyAlbumInfo and buildAlbumHeader rather
 * than storing them, and does all view work through vb.
 */
class AlbumFrag : FrameFragment(R.layout.layout_frag_album) {

    private val viewModel: AlbumViewModel by viewModels<AlbumViewModel>()
    /**
     * Binds the fragment's current root view through requireView, so it can only be used while the
     * fragment has a view.
     */
    val vb by viewBinding { fragment: Fragment -> CoordinatorTabsBinding.bind(fragment.requireView()) }
    /**
     * Holds the ownership result last built; while it is null, the first state with a non-zero id
     * passes the equality check in applyAlbumInfo.
     */
    private var lastOwnState: Boolean? = null

    override fun setupView() {
        val args = getLaunchParams<AlbumLp>()
        // Reports the album opening once per view setup, with the full launch params.
        ClickReporter.albumClick(args)
        // The ownership state belongs to a view: a new view (after a page that replaced it) is built again.
        lastOwnState = null

        // Window insets are applied to the root only when the launch params set enabled.
        if(args.enabled){
            vb.root.applyWindowInsets()
        }

        // Starts with the non-owner toolbar title; applyAlbumInfo replaces the toolbar once
        // ownership is known.
        addShareHeader(false)
        addFloatingPlayerView(vb.root)

        // Collects only while the view is at least STARTED; a state whose albumId is 0 is skipped,
        // so nothing is built until a real id arrives.
        viewModel.albumInfoState.collectWithLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { state ->
            if (state.albumId == 0L) return@collectWithLifecycle
            applyAlbumInfo(state)
        }
        // The id goes in as the String from the launch params, after the collector is in place.
        viewModel.subscribe(args.albumId)
    }

    /**
     * Counts the album as the user's when the first program is marked own, when the launch params
     * carry favorite == true, or when the first creator's hostName equals the profile nickname.
     * For example, with no creators, favorite null and a first program not own, the result is
     * false. Only a change in this result rebuilds the screen; later states with the same result
     * return early, and their data reaches the header through its own collectors.
     */
    fun applyAlbumInfo(c: AlbumInfo) {
        val args = getLaunchParams<AlbumLp>()
        val first = c.list.firstOrNull()
        // An empty program list counts as not own.
        val isOwnProgram = first?.isOwnProgram ?: false
        val isOwnCreator = if(!c.creator.isNullOrEmpty()){
            val hostName = c.creator.first().hostName
            val ownCreator = hostName == UserProfile.userState.value.info.nickname
            AppLogger.logDebug("jdoe", "hostName: $hostName,isOwnCreator: $ownCreator")
            ownCreator
        } else false
        val isMyAlbum = isOwnProgram || args.favorite == true || isOwnCreator
        if (lastOwnState == isMyAlbum) return
        lastOwnState = isMyAlbum
        addShareHeader(isMyAlbum)

        // Old header views are removed before the rebuild; their collectors stay registered but
        // are silenced by the generation check.
        vb.header2.removeAllViews()
        buildAlbumHeader(vb.header2, isMyAlbum)

        if (isMyAlbum) {
            setupMyAlbumTabs()
        } else {
            setupRecommendList()
        }

        // Cancels the watcher from an earlier build so at most one runs; for an album not counted
        // as the user's, no watcher is kept.
        loadJob?.cancel()
        // 自己的专辑在播放列表变化后重新加载
        loadJob = if (isMyAlbum) {
            viewLifecycleScope.launch {
                // drop(1) skips the first value the flow emits once collection starts, so only
                // later emissions call subscribe. The job runs in viewLifecycleScope and so also
                // ends with the view.
                LocalData.playListFlow.drop(1).collect { viewModel.subscribe(c.albumId.toString()) }
            }
        } else null
    }

    private var loadJob: Job? = null

    // Each header build gets a new number; collectors of an older header stop updating its views.
    private var headerGeneration = 0

    /**
     * Shows two pages in a ViewPager2 under a TabLayout and hides the single list. Page 0 is
     * filled from publicAlbums and page 1 from privateAlbums, while both adapters take
     * albumPrograms as the source for their item menus.
     */
    fun setupMyAlbumTabs() {
        val pagerAdapter0 = createPagerItem(viewModel.albumPrograms, isMyAlbum = true)
        val pagerAdapter1 = createPagerItem(viewModel.albumPrograms, isMyAlbum = true)
        vb.rv.isVisible = false
        vb.tabMyAlbum.isVisible = true
        vb.tabDivider.isVisible = true
        vb.pagerMyAlbum.isVisible = true
        // With two pages, a limit of 2 keeps both pages alive while the other one is showing.
        vb.pagerMyAlbum.offscreenPageLimit = 2
        vb.pagerMyAlbum.adapter = ViewPagerAdapter(listOf(pagerAdapter0, pagerAdapter1))
        collectInto(pagerAdapter0, viewModel.publicAlbums)
        collectInto(pagerAdapter1, viewModel.privateAlbums)

        // Listeners and the page callback from an earlier build are removed first, so a rebuild
        // does not report one selection twice.
        vb.tabMyAlbum.clearOnTabSelectedListeners()
        pageChangeCallback?.let { vb.pagerMyAlbum.unregisterOnPageChangeCallback(it) }
        pageChangeCallback = null

        // Position 0 gets the public title; any other position gets the private title and a lock
        // icon.
        TabLayoutMediator(vb.tabMyAlbum, vb.pagerMyAlbum) { tab, position ->
            if (position == 0) tab.setText(R.string.tab_public) else {
                tab.setText(R.string.tab_private)
                tab.setIcon(R.drawable.ic_lock)
            }
        }.attach()

        // Both listeners below share lastPosition. A swipe to page 1 fires onPageSelected(1),
        // which sets lastPosition to 1 and reports code 2. When the mediator then selects tab 1,
        // onTabSelected sees 1 == lastPosition and returns, so each change is reported once.
        var lastPosition = vb.pagerMyAlbum.currentItem
        vb.tabMyAlbum.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == lastPosition) return
                lastPosition = tab.position
                notifyPageSelected(lastPosition)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (position == lastPosition) return
                lastPosition = position
                notifyPageSelected(lastPosition)
            }
        }
        // The callback is kept in pageChangeCallback so the next build can unregister it.
        vb.pagerMyAlbum.registerOnPageChangeCallback(pageChangeCallback!!)
    }

    // 通知页面选中
    private fun notifyPageSelected(position: Int) {
        // Position 0 reports 1 and position 1 reports 2; any other position reports nothing.
        when (position) {
            0 -> ClickReporter.instance.reportAlbumDetailClick(1)
            1 -> ClickReporter.instance.reportAlbumDetailClick(2)
        }
    }

    /**
     * Used for albums not counted as the user's: one vertical list of albumPrograms pages wrapped
     * in a loader adapter, with the tab pager hidden.
     */
    fun setupRecommendList() {
        val pagerAdapter = createPagerItem(viewModel.albumPrograms, isMyAlbum = false)
        vb.rv.apply {
            adapter = pagerAdapter.withLoaderAdapter()
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        }
        collectInto(pagerAdapter, viewModel.albumPrograms.pages)
        vb.rv.isVisible = true
        vb.tabMyAlbum.isVisible = false
        vb.tabDivider.isVisible = false
        vb.pagerMyAlbum.isVisible = false
    }

    /**
     * Builds the header views in code and ties them to two view model flows. The layout params -1
     * and -2 are the platform values for MATCH_PARENT and WRAP_CONTENT. Views start hidden or
     * empty, and the collectors at the end fill them. Those collectors capture generation, so they
     * act only while this build is the latest.
     */
    fun buildAlbumHeader(container: LinearLayout, isMyAlbum: Boolean) {
        val generation = ++headerGeneration
        val imageView = ImageView(container.context).apply {
            roundCorners(16)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        container.setHorizontalPaddingDp(16)
        val frameLayout = FrameLayout(container.context).apply {
            // The frame spans the full width at 128 dp tall and centres a 128 by 128 dp cover.
            layoutParams = LinearLayout.LayoutParams(-1, dpToPx(128)).apply {
                bottomMargin = LayoutSpacing.small()
            }
            addView(imageView, FrameLayout.LayoutParams(dpToPx(128), dpToPx(128), Gravity.CENTER))
        }

        // Only albums counted as the user's get an edit button, pinned to the top-end corner of
        // the cover frame.
        if (isMyAlbum) {
            val editButton = FrameLayout(frameLayout.context).apply {
                layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
                // Reuses an existing GradientDrawable or makes a new one. Colour 0 leaves the fill
                // transparent, so only the stroke outlines the button.
                background = ((background as? GradientDrawable) ?: GradientDrawable()).apply {
                    mutate()
                    setColor(0)
                    cornerRadius = dpToPx(24).asFloat()
                    strokeRes(R.color.stroke)
                }
                setPaddingDp(1, 1)
            }
            val editText = TextView(editButton.context).apply {
                layoutParams = FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)
                text = this.context.getString(R.string.edit_album)
                gravity = Gravity.CENTER
                setPaddingDp(12, 8)
                background = ((background as? GradientDrawable) ?: GradientDrawable()).apply {
                    mutate()
                    setColor(0)
                    cornerRadius = dpToPx(24).asFloat()
                }
            }
            editButton.addView(editText)
            editButton.setOnClickListener { onEditAlbumClick(it) }
            frameLayout.addView(editButton)
        }
        container.addView(frameLayout)

        val titleView = TextView(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2)
            setTextSizeSp(24).setBold()
            minimumHeight = dpToPx(36)
        }
        container.addView(titleView)

        val hostRow = LinearLayout(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = LayoutSpacing.small()
            }
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()
        }
        container.addView(hostRow)

        val introView = TextView(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = LayoutSpacing.small()
            }
            setTextSizeRes(R.dimen.text_normal)
            lineHeight = dpToPx(24)
        }
        container.addView(introView)

        // These lateinit locals are assigned inside the apply block below, before AlbumCountBinder
        // reads them.
        lateinit var playCountValue: RollingTextView
        lateinit var subscribeCountValue: RollingTextView
        val statsLayout = LinearLayout(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dpToPx(12)
            }
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
            isVisible = false
            // createStatView adds each column to this row and returns its number view, with a 40
            // horizontal space between the two columns.
            playCountValue = createStatView(this, "播放量")
            addSpace(40, vertical = false)
            subscribeCountValue = createStatView(this, "订阅量")
        }
        container.addView(statsLayout)
        // stats is nullable so the detach handler can drop it; the info collector calls it with
        // ?., so updates that arrive after detach skip it.
        var stats: AlbumCountBinder? = AlbumCountBinder(playCountValue, subscribeCountValue)
        // 视图脱离窗口时释放统计数据
        statsLayout.doOnDetach {
            stats?.clearCounts()
            stats = null
        }

        // Assigned inside apply so that the collectors further down can reach both action views.
        lateinit var subscribe: TextView
        lateinit var playList: TextView
        val actionRow = LinearLayout(container.context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, dpToPx(36)).apply {
                topMargin = dpToPx(24)
                bottomMargin = dpToPx(12)
            }
            orientation = LinearLayout.HORIZONTAL
            centerLayoutVertical()

            // This view shows the subscribe state; its click goes to onOrderToggleClick, which
            // toggles the subscription in the view model.
            val subscribeView = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(-2, -2)
                minimumHeight = dpToPx(24)
                setPaddingDp(16, 6)
                setTextSizeRes(R.dimen.text_normal)
                compoundDrawablePadding = LayoutSpacing.tiny()
                isVisible = false
                setOnClickListener { onOrderToggleClick(it) }
            }
            addView(subscribeView)
            subscribe = subscribeView

            // A weighted space pushes the play-order view to the far end of the row.
            addWeightedSpace()

            val orderView = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(-2, -2)
                minimumHeight = dpToPx(24)
                setTextSizeRes(R.dimen.text_normal)
                isVisible = false
                compoundDrawablePadding = LayoutSpacing.tiny()
                setDrawables(right = getDrawableFrom(R.drawable.ic_play_order))
            }
            // updateOrder restyles this header's play-order view only; onSubscribeClick calls it
            // with the new state.
            val updateOrder: (Boolean) -> Unit = { bindOrderText(orderView, it) }
            // albumId is null when the launch id is not a number, and is passed as is to
            // PlaySequenceController.
            val albumId = getLaunchParams<AlbumLp>().albumId.toLongOrNull()
            orderView.setOnClickListener { onSubscribeClick(albumId, updateOrder, it) }
            // The first label shows whether this album is already the current play sequence.
            updateOrder(PlaySequenceController.isCurrentAlbum(albumId))
            addView(orderView)
            playList = orderView
        }
        container.addView(actionRow)

        // On every subscribedState value, the text, icon, background colour and text colour switch
        // together between the subscribed and unsubscribed resources. The existing
        // GradientDrawable is mutated and reused, and its corner radius is set to 24 dp on every
        // update.
        viewModel.subscribedState.collectWithLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { subscribed ->
            if (generation != headerGeneration) return@collectWithLifecycle
            subscribe.setText(if (subscribed) R.string.subscribed else R.string.subscribe)
            subscribe.setDrawables(
                container.getDrawableFrom(if (subscribed) R.drawable.ic_subscribed else R.drawable.ic_subscribe)
            )
            val bgColor = subscribe.context.resolveColor(if (subscribed) R.color.bg_subscribed else R.color.accent)
            subscribe.background = ((subscribe.background as? GradientDrawable) ?: GradientDrawable()).apply {
                mutate()
                setColor(bgColor)
                cornerRadius = dpToPx(24).asFloat()
            }
            subscribe.setTextColorRes(if (subscribed) R.color.text_subscribed else R.color.text_on_accent)
        }

        // The cover falls back to the thumbnail when albumCover is blank, and the intro hides when
        // it is blank. Stats show once albumName is non-empty. The action row and both of its
        // views show only then, and only when the isMyAlbum captured at build time is false.
        viewModel.albumInfoState.collectWithLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED) { info ->
            if (generation != headerGeneration) return@collectWithLifecycle
            val albumCover = info.albumCover
            imageView.loadImage(if (albumCover.isBlank()) info.albumCoverThumbnail else albumCover)
            titleView.text = info.albumName
            introView.text = info.albumIntro
            introView.isVisible = info.albumIntro.isNotBlank()
            stats?.bindAlbumInfo(info)
            statsLayout.isVisible = info.albumName.isNotEmpty()
            actionRow.isVisible = info.albumName.isNotEmpty() && !isMyAlbum
            subscribe.isVisible = info.albumName.isNotEmpty() && !isMyAlbum
            playList.isVisible = info.albumName.isNotEmpty() && !isMyAlbum

            // The host row is emptied on each state, so entries do not pile up across updates.
            hostRow.removeAllViews()
            hostRow.isVisible = false
            // 有创作者时显示创作者，否则显示主持人
            val hosts = info.creator?.takeIf { it.isNotEmpty() } ?: info.hosts
            // The label uses the same test as the list choice above, so the label and the names
            // shown always agree.
            val label = if (!info.creator.isNullOrEmpty()) "创作者：" else "主持人："
            // Hosts are shown only for albums not counted as the user's.
            if (!isMyAlbum && !hosts.isNullOrEmpty()) {
                hostRow.isVisible = true
                val labelView = TextView(hostRow.context).apply {
                    layoutParams = LinearLayout.LayoutParams(-2, -2)
                    text = label
                    setTextSizeRes(R.dimen.text_normal)
                    setTextColorRes(R.color.text_secondary)
                }
                hostRow.addView(labelView)
                // At most the first two entries get an avatar and a name; three creators, for
                // example, show two.
                for (host in hosts.take(2)) {
                    val hostItem = LinearLayout(hostRow.context).apply {
                        layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                            marginStart = dpToPx(8)
                        }
                        orientation = LinearLayout.HORIZONTAL
                        centerLayoutVertical()
                        val avatar = ImageView(context).apply {
                            layoutParams = LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)).apply {
                                marginEnd = dpToPx(4)
                            }
                            roundCorners(20)
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            loadImage(host.headUrl)
                        }
                        addView(avatar)
                        val nameView = TextView(context).apply {
                            layoutParams = LinearLayout.LayoutParams(-2, -2)
                            text = host.hostName
                            setTextSizeRes(R.dimen.text_normal)
                            setTextColorRes(R.color.text_secondary)
                        }
                        addView(nameView)
                    }
                    hostRow.addView(hostItem)
                }
            }
        }
    }

    /**
     * Each adapter gets a menu handler bound to source and isMyAlbum, and a shownotes handler for
     * its items.
     */
    private fun createPagerItem(source: RecommendViewModel, isMyAlbum: Boolean): RecommendAdapter {
        return RecommendAdapter(
            { item, v -> showRecommendMenu(item, source, isMyAlbum, v) },
            { item -> onShownotesClick(item) }
        )
    }

    private fun showRecommendMenu(item: HomeRecommend, source: RecommendViewModel, isMyAlbum: Boolean, v: View) {
        v.showPopup { buildRecommendMenu(item, source, isMyAlbum) }
    }

    /**
     * Builds the item popup. An item with isOwnPrivate gets its visibility action first, above
     * share; an item with isOwnPublic gets it after the star. Both require
     * isVisibilityConfigurable == true, and both act on albumPrograms whatever source is. Report
     * appears only when isMyAlbum is false and delete only when it is true, so exactly one of the
     * two is added.
     */
    private fun ActionMenu.buildRecommendMenu(item: HomeRecommend, source: RecommendViewModel, isMyAlbum: Boolean) {
        if (item.isVisibilityConfigurable == true && item.isOwnPrivate) {
            bindVisibilityAction(item, viewModel.albumPrograms)
        }
        addShareItem(this@AlbumFrag, item.programId, isPrivate = item.isOwnPrivate)
        bindStarIcon(source, item, this@AlbumFrag)
        if (item.isVisibilityConfigurable == true && item.isOwnPublic) {
            bindVisibilityAction(item, viewModel.albumPrograms)
        }
        if (!isMyAlbum) {
            addItem(R.string.report, R.drawable.ic_report) { openReport(item) }
        }
        if (isMyAlbum) {
            bindDeleteAction(source, item, this@AlbumFrag)
        }
    }

    private fun openReport(item: HomeRecommend) {
        navigate(ReportLp(item.programId))
    }

    private fun onShownotesClick(item: HomeRecommend) {
        showShownotesDialog(item)
    }

    /**
     * Sends the current album state to the edit screen, putting the thumbnail in place of a blank
     * cover, then reports code 5.
     */
    private fun onEditAlbumClick(view: View) {
        val st = viewModel.albumInfoState.value
        val albumCover = st.albumCover
        val cover = if (albumCover.isBlank()) st.albumCoverThumbnail else albumCover
        navigate(EditMyAlbumLp(st.albumId, st.albumName, st.albumIntro, cover))
        ClickReporter.instance.reportAlbumDetailClick(5)
    }

    /**
     * Toggles whether this album is the current play sequence. If it already is, the sequence is
     * cleared and the label goes to off. Otherwise the album becomes current, the play click is
     * reported and the label goes to on.
     */
    private fun onSubscribeClick(albumId: Long?, updateUi: (Boolean) -> Unit, view: View) {
        val seq = PlaySequenceController
        val added = if (seq.isCurrentAlbum(albumId)) {
            seq.setCurrentAlbum(null)
            false
        } else {
            seq.setCurrentAlbum(albumId)
            ClickReporter.albumPlayClick(albumId)
            true
        }
        updateUi(added)
    }

    private fun onOrderToggleClick(view: View) {
        viewModel.toggleSubscribe()
    }

    /**
     * When enable is true, the text and icon tint take the accent colour and the first label;
     * otherwise they take the normal text colour and the second label.
     */
    private fun bindOrderText(textView: TextView, enable: Boolean) {
        textView.setTextColorRes(if (enable) R.color.accent else R.color.text)
        textView.text = if (enable) {
            "取消"
        } else {
            "顺序播放"
        }
        textView.compoundDrawableTintList = ColorStateList.valueOf(if (enable) {
            getColorRes(R.color.accent)
        } else {
            getColorRes(R.color.text)
        })
    }

    /**
     * Adds to li a vertical column with a bold 20 sp number over a small bold label. It returns
     * the number view so that AlbumCountBinder can update it.
     */
    private fun createStatView(li: LinearLayout, label: String): RollingTextView {
        val linearLayout = LinearLayout(li.context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2)
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val statView = RollingTextView(linearLayout.context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2)
            setTextSizeSp(20).setBold()
            minimumHeight = dpToPx(30)
        }
        linearLayout.addView(statView)

        val descView = TextView(linearLayout.context).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2)
        }
        descView.text = label
        descView.setTextSizeRes(R.dimen.text_small).setBold()
        descView.setTextColorRes(R.color.text_secondary)
        linearLayout.addView(descView)

        li.addView(linearLayout)
        return statView
    }

    /**
     * Hosts the Compose shownotes content in a ComponentDialog, whose dismiss callback closes that
     * dialog. The report code comes from albumInfoState's own isMyAlbum, not from the result
     * computed in applyAlbumInfo: 1 when that flag is true, 4 otherwise.
     */
    private fun showShownotesDialog(b: HomeRecommend) {
        val composeDialog = ComponentDialog(requireContext())

        val composeView = ComposeView(requireContext()).apply {
            setContent {
                ShownotesDialog(b) { composeDialog.dismiss() }
            }
        }
        composeDialog.setContentView(composeView)
        composeDialog.show()
        ClickReporter.instance.reportTypeClick(if (viewModel.albumInfoState.value.isMyAlbum) 1 else 4)
    }

    /**
     * Starts paging collection in viewLifecycleScope and observes the adapter's binder with the
     * fragment as owner. It runs again for the new adapters on each rebuild.
     */
    private fun collectInto(pagerItem: RecommendAdapter, flow: Flow<PagingData<HomeRecommend>>) {
        pagerItem.collectLoadStates(viewLifecycleScope, flow)
        pagerItem.binder.observe(this)
    }

    /**
     * Kept between builds so that setupMyAlbumTabs can unregister the previous callback.
     */
    private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Replaces header1 with a new toolbar on each call, and isRole picks the own-album title. The
     * share click reports code 6 and reads albumInfoState at click time, so it always shares the
     * latest album id.
     */
    private fun addShareHeader(isRole: Boolean) {
        vb.header1.removeAllViews()
        val name = if(isRole) R.string.title_my_album else R.string.title_album
        val toolbar = object : TitleToolbarView(requireContext(), name, 44) {
            override fun ToolbarBinding.onSetupContent() {
                val shareView = addIconRes(R.drawable.ic_share, true)
                shareView.setOnClickListener {
                    ClickReporter.instance.reportAlbumDetailClick(6)
                    navigate(ShareDialogLp(secondaryId = viewModel.albumInfoState.value.albumId))
                }
            }
        }
        toolbar.addToolbarTo(vb.header1)
    }
}
