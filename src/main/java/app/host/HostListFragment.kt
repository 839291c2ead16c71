/*
 * Shows the host picker as a single list fed by the shared CreateProgramViewModel. Each row action
 * calls the view model: playing a greeting, deleting, selecting or editing a host; sharing opens a
 * share dialog instead. A GreetingPlayerController, bound to the fragment, plays greetings and is
 * also the adapter's listener. While the view is started, two collections run together: one pushes
 * the host list into the adapter and one marks the host whose greeting last played.
 */
package app.host

import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lifecycle.fragment.setPageBackground
import app.res.AppColors
import app.ui.TitleToolbarView
import com.cynolin.laifufm.ui.custom.CreateHostLp
import com.cynolin.laifufm.ui.home.side.ShareDialogLp
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage
import kotlinx.coroutines.launch

/**
 * The host picker (SelectHostLp): every host with its greeting; tap to hear it, check to select
 * (saved with host/select), and delete, share or edit one's own hosts.
 */
class HostListFragment : LinearLayoutFragment() {

    private val viewModel: CreateProgramViewModel by activityViewModels()

    // One toolbar a view: coming back from the editor builds the view again.
    private var toolbar: TitleToolbarView? = null
    /**
     * Built on the first read after each view is created; it is cleared when the view is destroyed
     * so that the next view gets a new one.
     */
    override val binding: ToolbarPage get() = toolbar ?: TitleToolbarView(requireContext(), "选择主播", 44).also { toolbar = it }

    override fun onDestroyView() {
        toolbar = null
        super.onDestroyView()
    }

    override fun LinearLayout.setupLayout() {
        setPageBackground(AppColors.pageBackground)
        val adapter = HostListAdapter(
            isHeaderMode = false,
            onClick = viewModel::playGreeting,
            onClickDelete = viewModel::removeHost,
            onClickShare = { host -> navigate(ShareDialogLp(primaryType = host.toIdType())) },
            onClickSelect = { host -> viewModel.toggleHostSelection(host, showGreeting = true) },
            onClickEdit = { host -> viewModel.openCreateHost(CreateHostLp(host.hostId)) },
        )
        // Bound to this fragment's lifecycle, and also set as the adapter listener so rows can
        // reach the player.
        val greetings = GreetingPlayerController(viewModel.audioPlayer).also { it.observeFragment(this@HostListFragment) }
        adapter.listener = greetings
        addView(RecyclerView(context).apply {
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        })
        // Called after the adapter exists, so hosts that load are shown once collection starts.
        viewModel.initData()
        // Both collections stop when the view drops below STARTED and start again when it returns.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Put in its own child coroutine, since the collect below suspends until stopped
                // and would otherwise keep this one from starting.
                launch { viewModel.lastPlayedHostId.collect(greetings::showPlaying) }
                viewModel.allHostsFlow.collect(adapter::submitList)
            }
        }
    }
}
