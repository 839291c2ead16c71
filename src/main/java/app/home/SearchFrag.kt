/*
 * Builds a search page in code: a bar with an icon, a text field and a submit label, above a
 * two-column RecyclerView of history terms and albums and a ComposeView that renders
 * SearchResultScreen. The fragment switches between two modes through isSearching: doSearch hides
 * the list, shows the ComposeView and asks SearchViewModel to search, while showRecommendations
 * reverses that and reopens the keyboard. setupLayout assigns the lateinit views that every later
 * handler reads, so it must run before any of them. Data flows from the view model's flows into
 * the adapters through coroutines tied to the view lifecycle, and clicks in the results screen go
 * to the view model or to Navigator.
 */
package app.home

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.telrelor.TipsHelper
import app.home2.wrapWithFloatingContainer
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutVertical
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.getLaunchParams
import app.lifecycle.fragment.listenInsets
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setOnDoneAction
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import com.cynolin.laifufm.util.SearchAlbumResp
import app.ui.PageId
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.AppStyles
import app.res.DimenRes
import app.dialog.AlertBuilder
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.ui.album.AlbumLp
import com.cynolin.laifufm.ui.album.ReportLp
import com.cynolin.laifufm.ui.home.HomeAct
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.cynolin.laifufm.ui.search.SearchLp
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.Navigator
import com.github.dravedor.utils.ui.addToolbarTo
import com.github.dravedor.utils.ui.createLinearLayout

class SearchFrag : LinearLayoutFragment() {
    private lateinit var searchBarLayout: LinearLayout
    private lateinit var searchEditText: EditText
    /**
     * True while results are shown; while it is set, the text watcher leaves the list visibility
     * alone and the bar icon returns to recommendations instead of leaving the page.
     */
    private var isSearching = false
    private lateinit var recommendRv: RecyclerView
    private lateinit var composeView: ComposeView
    private val viewModel: SearchViewModel by viewModels()
    /**
     * Read from the launch params on first use; historyEnabled and recommendEnabled decide the
     * status-bar padding, the list layout and the album navigation arguments.
     */
    private val searchLp: SearchLp by lazy { getLaunchParams<SearchLp>() }

    private fun doSearch(searchTerm: String) {
        // The mode flag is set before anything else so later text changes cannot make the
        // recommendation list visible again.
        isSearching = true
        recommendRv.visibility = View.GONE
        composeView.visibility = View.VISIBLE
        searchEditText.clearFocus()
        val editText = searchEditText
        // Hiding the keyboard is posted, so it runs on a later pass of the main loop, after the
        // focus change from clearFocus has been handled.
        editText.postDelayed({
            val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editText.windowToken, 0)
        }, 0)
        viewModel.search(searchTerm)
    }

    private fun showRecommendations() {
        isSearching = false
        // Clearing the text fires afterTextChanged with blank text after isSearching is already
        // false, so the watcher disables the submit label and removes the clear drawable.
        searchEditText.setText("")
        recommendRv.visibility = View.VISIBLE
        composeView.visibility = View.GONE
        val editText = searchEditText
        // Focus and keyboard wait 150 ms before they are requested.
        editText.postDelayed({
            editText.requestFocus()
            val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, 1)
        }, 150)
        // Rebinds every row so the list reflects any history changed while results were shown.
        recommendRv.adapter?.notifyDataSetChanged()
    }

    private fun showClearHistoryDialog() {
        val builder = AlertBuilder(requireActivity(), AppStyles.DIALOG)
        builder.setTitle(AppResources.CLEAR_HISTORY_TITLE)
        // The negative button carries the CLEAR label and does the clearing, and it reports the
        // click with searchClick(3); the positive button only dismisses.
        builder.setNegativeButton(AppResources.CLEAR) { dialog, _ ->
            viewModel.clearHistory()
            ClickReporter.searchClick(3)
            dialog.dismiss()
        }
        builder.setPositiveButton(AppResources.CANCEL) { dialog, _ -> dialog.dismiss() }
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    override fun setupView() {
        val view: ViewGroup = requireView() as LinearLayout
        val tPage = binding
        // The toolbar is added only when binding is non-null; the search layout is added after it
        // either way.
        if (tPage != null) tPage.addToolbarTo(view)
        val layout = createLinearLayout(requireContext())
        layout.setupLayout()
        view.addView(wrapWithFloatingContainer(layout))
    }

    override fun LinearLayout.setupLayout() {
        // The view model reloads before any collector below is started.
        viewModel.reload()
        isClickable = true
        setBackgroundColorRes(AppColors.PAGE_BG)
        // Top padding follows the status bar inset only when historyEnabled is set.
        if (searchLp.historyEnabled) {
            listenInsets(false, WindowInsetsCompat.Type.statusBars()) { updatePadding(top = it.top) }
        }
        val searchBar = LinearLayout(context)
        searchBar.layoutParams = LinearLayout.LayoutParams(-1, dpToPx(52))
        searchBar.orientation = LinearLayout.HORIZONTAL
        searchBar.centerLayoutVertical()

        val backView = ImageView(searchBar.context)
        backView.layoutParams = LinearLayout.LayoutParams(dpToPx(48), -1)
        backView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        backView.setImageResource(AppDrawables.SEARCH_ICON)
        // The same icon either leaves the page or returns from results, depending on isSearching
        // (see onSearchIconClick).
        backView.setOnClickListener { onSearchIconClick() }
        searchBar.addView(backView)

        val editText = EditText(searchBar.context)
        // Zero width with weight 1 lets the field take whatever the 48 dp icon and the 64 dp label
        // leave.
        editText.layoutParams = LinearLayout.LayoutParams(0, dpToPx(40), 1.0f)
        val color = resolveColor(editText.context, AppColors.SEARCH_BG)
        // An existing GradientDrawable background is reused, otherwise a new one is made; mutate
        // keeps the color and radius changes from reaching other drawables that share its state.
        val bg = editText.background as? GradientDrawable ?: GradientDrawable()
        bg.mutate()
        bg.setColor(color)
        bg.cornerRadius = asFloat(dpToPx(32))
        editText.background = bg
        editText.setTextSizeRes(DimenRes.TEXT_SMALL)
        editText.includeFontPadding = false
        editText.gravity = 8388627
        editText.setHintTextColor(getColorRes(AppColors.HINT))
        editText.setPaddingDp(12, 0)
        // The field takes focus and opens the keyboard after 1500 ms only when recommendations are
        // off.
        if (!searchLp.recommendEnabled) {
            editText.postDelayed({
                editText.requestFocus()
                val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(editText, 1)
            }, 1500)
        }
        editText.inputType = 1
        editText.maxLines = 1
        // The keyboard's search action submits the same way as tapping the label.
        editText.setOnDoneAction(EditorInfo.IME_ACTION_SEARCH) { onSubmitClick() }
        // The listener returns false for touches that miss the clear drawable, so normal editing
        // still gets them.
        editText.setOnTouchListener { _, event -> onClearIconTouch(editText, event) }
        searchBar.addView(editText)
        // Assigned here because the watcher, the collectors and addBlock below all read
        // searchEditText.
        searchEditText = editText

        val textView = TextView(searchBar.context)
        textView.layoutParams = LinearLayout.LayoutParams(dpToPx(64), -1)
        textView.setBold()
        textView.setTextSizeRes(DimenRes.TEXT_SMALL)
        textView.setText(AppResources.SEARCH_ACTION)
        // The label starts disabled; the watcher enables it once the text is not blank.
        textView.isEnabled = false
        textView.setOnClickListener { onSubmitClick() }
        searchBar.addView(textView)

        // On each edit, blank text disables the label, removes the end drawable and shows the
        // list; for example typing "a" enables the label, shows the clear icon and hides the list,
        // and deleting it restores all three. The end drawable set here is what onClearIconTouch
        // looks for.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val flag = editable.isNullOrBlank()
                textView.isEnabled = !flag
                textView.setTextColorRes(if (flag) AppColors.DISABLED else AppColors.ENABLED)
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    if (flag) 0 else AppDrawables.CLEAR,
                    0
                )
                if (!isSearching) {
                    recommendRv.visibility = if (flag) View.VISIBLE else View.GONE
                }
            }

            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
        })
        // Each emission of HomeAct.functionDelegate hides the keyboard; launchWhenStarted suspends
        // collection while the view is below STARTED.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            HomeAct.functionDelegate.collect {
                val view = searchEditText
                view.postDelayed({
                    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }, 0)
            }
        }
        addView(searchBar)
        searchBarLayout = searchBar
        // addBlock runs last so the list and result views are stacked below the search bar in this
        // vertical layout.
        addBlock(this)
    }

    private fun addBlock(layout: LinearLayout) {
        // With recommendEnabled the list holds only albums at full width; otherwise a history
        // header, history terms and albums are stacked in one adapter.
        val disableHistory = searchLp.recommendEnabled
        val albumAdapter = SearchAlbumAdapter2(emptyList()) { album ->
            Navigator.navigate(
                this,
                AlbumLp(
                    album.id,
                    searchLp.historyEnabled,
                    if (searchLp.recommendEnabled) 5 else 4
                )
            )
        }
        val recyclerView = RecyclerView(layout.context)
        recyclerView.layoutParams = LinearLayout.LayoutParams(-1, -1)
        // Two spans per row; the span lookups below decide which items share a row.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        layout.addView(recyclerView)
        this.recommendRv = recyclerView
        if (!disableHistory) {

            val sectionAdapter = SearchHistoryAdapter(
                { viewModel.toggleFavorite() },
                { showClearHistoryDialog() }
            )
            val termsAdapter = TextItemAdapter {
                onHistoryTermClick(it)
            }

            // With view types not isolated, the concat adapter reports each child's own view type,
            // which is what the span lookup matches on.
            val concatAdapter = ConcatAdapter(
                ConcatAdapter.Config.Builder()
                    .setIsolateViewTypes(false)
                    .build(),
                sectionAdapter,
                termsAdapter,
                albumAdapter
            )

            // Items of view type 1001 take one of the two columns, everything else the full row
            (recommendRv.layoutManager as GridLayoutManager).spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return when (concatAdapter.getItemViewType(position)) {
                            1001 -> 1
                            else -> 2
                        }
                    }
                }

            recommendRv.adapter = concatAdapter
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                viewModel.historyTermsState.collect { data ->
                    termsAdapter.submitList(data)
                }
            }
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                viewModel.favoriteFlow.collect { expanded ->
                    val clearFlag = viewModel.searchHistoryState.value.size > 6
                    sectionAdapter.setToggleState(expanded, clearFlag)
                }
            }
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                // Both this collector and the favoriteFlow one call setToggleState, each reading
                // the other flow's current value, so a change in either refreshes the header.
                viewModel.searchHistoryState.collect {
                    val flag = it.isNotEmpty()
                    val clearFlag = it.size > 6
                    sectionAdapter.setHeaderShown(flag)
                    sectionAdapter.setToggleState(viewModel.favoriteFlow.value, clearFlag)
                }
            }
        } else {
            (recyclerView.layoutManager as GridLayoutManager).spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Every item fills both spans, giving a single-column list.
                        return 2
                    }
                }
            recommendRv.adapter = albumAdapter
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Runs in both branches; only SearchAlbumResp items from each emission reach the album
            // adapter.
            viewModel.refreshEventFlow
                .collect { data ->
                    albumAdapter.updateData(data.filterIsInstance<SearchAlbumResp>())
                }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.messageEventFlow
                .collect { event ->
                    event?.show(this@SearchFrag)
                }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // The field's hint follows the latest placeholder config.
            TipsHelper.placeHoldersFlow
                .collect { config ->
                    searchEditText.hint = config.squareSearchPlaceholder
                }
        }

        val composeView = ComposeView(layout.context)
        composeView.layoutParams = LinearLayout.LayoutParams(-1, -1)
        // Hidden until doSearch shows it; the composition is disposed when the view tree's
        // lifecycle is destroyed.
        composeView.visibility = View.GONE
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        composeView.setContent {
            SearchResultScreen(
                viewModel = viewModel,
                onAlbumClick = { id: Int -> openAlbumById(id) },
                onProgramClick = { program -> onProgramClick(program) },
                onProgramPlay = { program -> recordAndPlayProgram(program) },
                onFavoriteChanged = { id, isFavorite -> onFavoriteChanged(id, isFavorite) },
                onShare = { showShareDialog(it) },
                onReport = { showReportDialog(it) }
            )
        }
        layout.addView(composeView)
        this.composeView = composeView
    }

    private fun onHistoryTermClick(searchTerm: String) {
        // Setting non-blank text in recommendation mode makes the watcher hide the list, then
        // doSearch switches to results; the cursor is moved to the end first.
        searchEditText.setText(searchTerm)
        searchEditText.setSelection(searchTerm.length)
        doSearch(searchTerm)
    }

    private fun openAlbumById(id: Int) {
        // The Int id from the results screen is widened to Long; this path always passes 4, unlike
        // the album adapter's click.
        Navigator.navigate(this, AlbumLp(id.toLong(), searchLp.historyEnabled, 4))
    }

    private fun openAlbumByLong(id: Long) {
        Navigator.navigate(this, AlbumLp(id, searchLp.historyEnabled, 4))
    }

    private fun onProgramClick(program: HomeRecommend) {
        // The view model decides what happens and calls back with an album id only when an album
        // should be opened.
        viewModel.openProgram(program) {
            openAlbumByLong(it)
        }
    }

    private fun recordAndPlayProgram(program: HomeRecommend) {
        // Playback is started first, then the play click is reported against the search result
        // page.
        viewModel.playProgram(program)
        ClickReporter.clickPlay(program.programId, PageId.SearchResult)
    }

    private fun onFavoriteChanged(id: Long, isFavorite: Boolean) {
        viewModel.setCollectState(id, isFavorite)
    }

    private fun showShareDialog(albumId: Long) {
        Navigator.navigate(this, ShareDialogLp(albumId))
    }

    private fun showReportDialog(programId: Long) {
        Navigator.navigate(this, ReportLp(programId))
    }

    private fun onSearchIconClick() {
        // From results this returns to recommendations; from recommendations it leaves the page.
        if (isSearching) {
            showRecommendations()
        } else {
            Navigator.back(this)
        }
    }

    // A tap on the end drawable clears the search
    private fun onClearIconTouch(editText: EditText, event: MotionEvent): Boolean {
        if (event.action == 1) {
            // The end drawable exists only while the text is not blank, so a blank field never
            // takes this path.
            val icon = editText.compoundDrawables[2]
            // The touch counts when its x lies within the icon width plus end padding from the
            // field's right edge; returning true consumes it.
            if (icon != null && event.rawX >= editText.right - icon.bounds.width() - editText.paddingEnd) {
                showRecommendations()
                return true
            }
        }
        return false
    }

    private fun onSubmitClick() {
        // Trimmed first, so "  jazz " searches "jazz" and whitespace-only text does nothing; both
        // the label and the keyboard action end here.
        val s1 = searchEditText.text.toString().trim()
        if (s1.isNotBlank()) doSearch(s1)
    }
}
