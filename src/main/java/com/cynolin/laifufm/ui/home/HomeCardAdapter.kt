/*
 * Binds home-feed recommendation cards in a RecyclerView list, each card showing one program's
 * cover, title, album, tags, a seek slider and action buttons. bindCard sets up each card from its
 * list item. A PlayCardController keeps the card of the playing program current through two
 * callbacks, so progress, play icon, star and styling are rebound from the player's playback state
 * rather than from the item alone. The player singleton supplies per-program state such as
 * position, collected, paused and streaming, and the item's own fields are the fallback. One mutex
 * serializes the guide tips shown by scheduleHighlight and bindCardStyle, and one flag shared by
 * all cards stops automatic slider updates while any slider is being dragged.
 */
package com.cynolin.laifufm.ui.home

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.album.PlayCardController
import com.cynolin.laifufm.R
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.databinding.ItemHomeCardBinding
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import com.cynolin.laifufm.util.HomeRecommend
import com.github.dravedor.utils.ui.BaseFragment
import com.google.android.material.slider.Slider
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import app.lifecycle.fragment.BindingViewHolder
import app.lifecycle.fragment.applyWeChatSquareBackground
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.launchInViewLifecycleScope
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.withOpaqueAlpha
import app.ui.UiFactory
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import app.ui.PageId as PlaySource
import app.ui.TipKind
import app.telrelor.PopupPosition
import app.telrelor.TipsHelper

/**
 * The star and share callbacks are not invoked while the card's program is streaming.
 * onClickPlayList gets a second argument that restyles the card, for the caller to run once it has
 * changed the play sequence.
 */
class HomeCardAdapter(
  private val fragment: BaseFragment,
  private val showHostBall: Boolean,
  private val onClickStar: (HomeRecommend) -> Unit,
  private val onClickShare: (HomeRecommend) -> Unit,
  private val onClickTitle: (HomeRecommend) -> Unit,
  private val onClickAlbum: (HomeRecommend) -> Unit,
  private val onClickMore: (HomeRecommend, View) -> Unit,
  private val onClickCc: (HomeRecommend) -> Unit,
  private val onClickPlayList: (HomeRecommend, () -> Unit) -> Unit,
) : ListAdapter<HomeRecommend, BindingViewHolder>(object : DiffUtil.ItemCallback<HomeRecommend>() {
  override fun areItemsTheSame(oldItem: HomeRecommend, newItem: HomeRecommend): Boolean {
    return oldItem.programId == newItem.programId
  }

  /**
   * This returns false for whichever program the player currently holds, so every submitted list
   * rebinds that card. For other items only showHint, isStreaming, isPublic and isOwnProgram are
   * compared, so when the ids match, changes in other fields do not cause a rebind.
   */
  override fun areContentsTheSame(oldItem: HomeRecommend, newItem: HomeRecommend): Boolean {
    val currentPlaying = LfExoPlayerManager.getInstance()?.currentProgramId
    return newItem.programId != currentPlaying &&
      oldItem.showHint == newItem.showHint &&
      oldItem.isStreaming == newItem.isStreaming &&
      oldItem.isPublic == newItem.isPublic &&
      oldItem.isOwnProgram == newItem.isOwnProgram
  }
}) {

  private var pendingId: Long? = null

  // getOrCreate is called on each access, so every use sees the current player instance.
  private val playerVm: LfExoPlayerManager
    get() = LfExoPlayerManager.getOrCreate()

  init {
    // Item ids come from programId, so a submitted list must not contain the same programId twice.
    setHasStableIds(true)
  }

  // resetOldView restores a binding to its non-playing look, with isPlaying false. doOnUpdate
  // rebinds progress, icons and styling from a playback state's recommend and passes isPlaying
  // true, which is the only path that can show the play-sequence tip.
  private val cardHelper = PlayCardController(
    resetOldView = { binding: ViewBinding, recommend: HomeRecommend ->
      val holder = binding as ItemHomeCardBinding
      holder.cardTitle.isSelected = false
      bindPlayButton(holder, recommend)
      bindCardStyle(holder, recommend, false)
    },
    doOnUpdate = { binding: ViewBinding, currentState: LfExoPlayerManager.PlaybackState ->
      val holder = binding as ItemHomeCardBinding
      bindProgress(holder, currentState.recommend)
      bindPlayingIcon(holder, currentState.recommend.programId)
      bindCollectIcon(holder, currentState.recommend)
      bindProgramId(holder, currentState.recommend)
      if (!holder.cardTitle.isSelected) holder.cardTitle.isSelected = true
      bindPlayButton(holder, currentState.recommend)
      bindCardStyle(holder, currentState.recommend, true)
    }
  )
  private val mutex = Mutex()
  // This is adapter-wide, so while one slider is dragged, bindProgress stops moving every card's
  // slider, not only the dragged one.
  private var autoUpdateProgress = true

  override fun getItemId(position: Int): Long = getItem(position).programId

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingViewHolder {
    val holder = BindingViewHolder(ItemHomeCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    val container = (holder.binding as ItemHomeCardBinding).card
    val containerColor = container.context.resolveColor(R.color.card_background)
    ((container.background as? GradientDrawable) ?: GradientDrawable()).run {
      // The drawable is mutated first so that changing its colour and corners does not alter other
      // views sharing the same background resource.
      mutate()
      setColor(containerColor)
      cornerRadius = 20.dpToPx().asFloat()
      container.background = this
    }

    (holder.binding as ItemHomeCardBinding).cardHint.run {
      val textColor = 3458905.withOpaqueAlpha()
      ((background as? GradientDrawable) ?: GradientDrawable()).run {
        mutate()
        setColor(textColor)
        cornerRadius = 20.dpToPx().asFloat()
        background = this
      }
    }

    (holder.binding as ItemHomeCardBinding).cardBottomLl.applyWeChatSquareBackground(R.color.card_bottom_background, 20)

    (holder.binding as ItemHomeCardBinding).cardShadow.visibility = if (showHostBall) View.GONE else View.INVISIBLE
    // With showHostBall, the card is flat with its shadow view gone, gets wider padding and a 100
    // dp bottom margin. Without it, the shadow view keeps its space while hidden, and the card
    // gets a 2 dp elevation.
    container.elevation = if (showHostBall) 0f else 2.dpToPx().toFloat()
    container.setPaddingDp(if (showHostBall) 32 else 12, 12)
    (holder.binding as ItemHomeCardBinding).card.run {
      if (showHostBall) {
        (layoutParams as MarginLayoutParams).apply {
          bottomMargin = 100.dpToPx()
          layoutParams = this
        }
      }
    }
    return holder
  }

  override fun onViewRecycled(holder: BindingViewHolder) {
    // The controller is unbound before the holder is reused, so playback updates no longer reach a
    // card that may soon show another program.
    cardHelper.unbindHolder(holder)
    super.onViewRecycled(holder)
  }

  override fun onBindViewHolder(holder: BindingViewHolder, position: Int) {
    bindCard(holder, position)
  }

  fun setPendingId(id: Long?) {
    this.pendingId = id
  }

  fun refreshPlaying() {
    cardHelper.refreshCurrent()
  }

  /** The binding of the card of the playing program, when it is bound. */
  fun currentBinding(): ViewBinding? = cardHelper.currentBinding()

  // Shows the finish guide tip on the given program's "more" button. Nothing is shown if the
  // fragment is detached, if the button is not laid out within 800 ms, or if it has left the
  // window by the time the mutex is acquired.
  fun scheduleHighlight(programId: Long, anim: Boolean) {
    if (!fragment.isAdded) return

    fragment.launchInViewLifecycleScope {
      val target = withTimeoutOrNull(800L) {
        waitForCardLayout(programId)
      } ?: return@launchInViewLifecycleScope
      mutex.withLock {
        if (target.isAttachedToWindow) {
          TipsHelper.showFinishGuideTip(target, fragment, PopupPosition(true, endOffset = 20.dpToPx()), 20, anim)
        }
      }
    }
  }

  // Listeners are set again on every bind and capture this item, so a recycled holder never acts
  // on its previous program.
  private fun bindCard(holder: BindingViewHolder, position: Int) {
    val item = getItem(position) ?: return
    val vb = holder.binding as ItemHomeCardBinding

    playerVm.getItemState(item.programId)
    cardHelper.bindHolder(item, holder)

    if (showHostBall) vb.hostBall.isVisible = true
    vb.cardPlayList.run {
      // A programId of 0 hides the play-list button.
      isVisible = item.programId != 0L
      setOnClickListener {
        onPlayListClick(item, holder)
      }
    }

    with(UiFactory) { vb.cardImg.loadImage(item.albumCoverThumbnail) }
    // The time is shown only when showTimeInFeed is true and showTime is not blank. Otherwise the
    // view is hidden.
    val showTime = if (item.showTimeInFeed == true) item.showTime else ""
    if (!showTime.isNullOrBlank()) {
      vb.cardTime.apply {
        text = showTime
        isVisible = true
      }
    } else {
      vb.cardTime.isVisible = false
    }

    vb.cardTitle.text = item.programName
    vb.cardAlbum.text = item.albumName
    bindTags(vb, item)

    // The slider works in fractions of the program length, from 0 to 1, not in milliseconds.
    vb.cardSlider.valueFrom = 0f
    vb.cardSlider.valueTo = 1f
    bindCollectIcon(vb, item)
    bindProgress(vb, item)
    bindPlayingIcon(vb, item.programId)
    vb.cardHint.isVisible = item.showHint == true
    // The label is "elapsed/total". For example, value 0.5 with a length of 600000 ms gives
    // "05:00/10:00".
    vb.cardSlider.setLabelFormatter { value ->
      formatProgressLabel(item, value)
    }

    vb.cardSlider.apply {
      // Old listeners are cleared first, because a recycled slider would otherwise also seek with
      // the previous item's length.
      clearOnSliderTouchListeners()
      // This holds the fraction at drag start and is read on release to report where the seek
      // began.
      var value = 0f
      addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
        override fun onStartTrackingTouch(slider: Slider) {
          autoUpdateProgress = false
          value = slider.getValue()
          slider.setTrackActiveTintList(
            ColorStateList.valueOf(
              vb.root.context.getColor(R.color.accent)
            )
          )
          slider.setThumbTintList(
            ColorStateList.valueOf(
              vb.root.context.getColor(R.color.accent)
            )
          )
          vb.cardProgressTime.setTextColorRes(R.color.accent)
          vb.cardRemainTime.setTextColorRes(R.color.accent)
        }

        override fun onStopTrackingTouch(slider: Slider) {
          // Converts the released fraction to milliseconds. For example, 0.25 of 240000 ms seeks
          // to 60000.
          val newProgress = (slider.getValue() * item.programTimeLength).toLong()
          playerVm.seekToPosition(newProgress)
          autoUpdateProgress = true

          val oldProgress = (value * item.programTimeLength).toLong()
          // The report is "oldSeconds-newSeconds". A drag from 0.125 to 0.25 of 240000 ms sends
          // "30-60".
          ClickReporter.telreLor(item.programId, "${oldProgress / 1000}-${newProgress / 1000}")

          slider.setTrackActiveTintList(
            ColorStateList.valueOf(
              vb.root.context.getColor(R.color.icon_normal)
            )
          )
          slider.setThumbTintList(
            ColorStateList.valueOf(
              vb.root.context.getColor(R.color.icon_normal)
            )
          )
          vb.cardProgressTime.setTextColorRes(R.color.text_secondary)
          vb.cardRemainTime.setTextColorRes(R.color.text_secondary)
        }
      })
    }

    vb.cardImg.setOnClickListener {
      onPlayClick(item, it)
    }

    // Star and share look the item up by the holder's current position at click time, not by the
    // item captured at bind time.
    vb.cardStar.setOnClickListener {
      onStarClick(holder, it)
    }

    vb.cardShare.setOnClickListener {
      onShareClick(holder, it)
    }
    vb.cardTitle.setOnClickListener {
      onTitleClick(item, it)
    }

    vb.cardMore.setOnClickListener {
      onMoreClick(item, it)
    }

    vb.cardAlbum.setOnClickListener {
      onAlbumClick(item, it)
    }

    bindPlayButton(vb, item)

    bindCardStyle(vb, item)

    bindProgramId(vb, item)
  }

  private fun onTitleClick(item: HomeRecommend, view: View) {
    onClickTitle(item)
  }

  private fun onMoreClick(item: HomeRecommend, view: View) {
    onClickMore(item, view)
  }

  private fun onAlbumClick(item: HomeRecommend, view: View) {
    onClickAlbum(item)
  }

  // This acts on the player's current item, not the clicked card's program. It pauses when
  // something is playing, and resumes otherwise, including when there is no current item. Only the
  // pause path is reported.
  private fun onPlayClick(item: HomeRecommend, view: View) {
    val state = playerVm.currentItem
    if (state != null && !state.paused) {
      playerVm.pausePlayback()
      ClickReporter.reportPlayClick(programId = item.programId, source = PlaySource.Home)
    } else {
      playerVm.resumePlayback()
    }
  }

  private fun onStarClick(holder: BindingViewHolder, view: View) {
    // A position of -1 means the holder has no adapter position, for example during removal, so
    // the click is ignored.
    val i1 = holder.bindingAdapterPosition.takeUnless { it == -1 } ?: return
    val item = getItem(i1)
    if (isStreamingActive(item)) return
    onClickStar(item)
  }

  // Both parts are whole seconds formatted by DateUtils.formatElapsedTime, so fractions of a
  // second are dropped.
  private fun formatProgressLabel(item: HomeRecommend, value: Float): String {
    val formattedProgress =
      DateUtils.formatElapsedTime((value * item.programTimeLength / 1000).toLong()) +
        "/" +
        DateUtils.formatElapsedTime((item.programTimeLength / 1000))
    return formattedProgress
  }

  private fun onShareClick(holder: BindingViewHolder, view: View) {
    val i1 = holder.bindingAdapterPosition.takeUnless { it == -1 } ?: return
    val item = getItem(i1)
    if (isStreamingActive(item)) return
    onClickShare(item)
  }

  private fun onPlayListClick(item: HomeRecommend, holder: BindingViewHolder) {
    val vb = holder.binding as ItemHomeCardBinding

    onClickPlayList(item) {
      bindCardStyle(vb, item)
    }
  }

  private fun bindPlayingIcon(vb: ItemHomeCardBinding, programId: Long) {
    val newState = playerVm.getItemState(programId)
    // The pause icon shows only for a known state that is not paused. A missing state shows the
    // play icon.
    val isPlaying = newState?.paused == false
    vb.cardPlayIcon.setImageResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
  }

  private fun bindProgress(vb: ItemHomeCardBinding, item: HomeRecommend) {
    // Streaming programs cannot be seeked.
    vb.cardSlider.isEnabled = item.isStreaming != true
    val state = playerVm.getItemState(item.programId)
    // Player state wins over the item's stored position and length, so the playing card shows live
    // values.
    val progressTime = state?.positionMs ?: item.programCurrentTime
    val lengthTime = state?.recommend?.programTimeLength ?: item.programTimeLength
    vb.cardProgressTime.text = DateUtils.formatElapsedTime(progressTime / 1000)
    // For example, a length of 300000 ms and progress of 120000 ms give "-03:00". Streaming shows
    // "--:--" instead.
    vb.cardRemainTime.text = if (item.isStreaming == true) "--:--" else "-${DateUtils.formatElapsedTime((lengthTime - progressTime) / 1000)}"
    if (autoUpdateProgress) {
      // A zero or negative length gives 0 instead of dividing by zero. The ratio is clamped so a
      // position past the length cannot exceed the slider's range.
      vb.cardSlider.value = if (lengthTime > 0) {
        (progressTime.toFloat() / lengthTime.toFloat()).coerceIn(0f, 1f)
      } else {
        0F
      }
    }
  }

  private fun bindCollectIcon(vb: ItemHomeCardBinding, item: HomeRecommend) {
    val state = playerVm.getItemState(item.programId)
    // The player's collected flag overrides the item's, so a star toggled during playback shows
    // before the list is refreshed.
    val collected = state?.collected ?: item.isCollect
    vb.cardStar.setImageResource(if (collected) R.drawable.ic_star_filled else R.drawable.ic_star)
  }

  private fun bindPlayButton(vb: ItemHomeCardBinding, item: HomeRecommend) {
    val isStreaming = isStreamingActive(item)
    val gray = ColorStateList.valueOf(getColorRes(R.color.disabled))

    vb.cardPlayList.apply {
      isClickable = !isStreaming
      // Here the play-list tint is only grayed. The non-streaming tint is set afterwards by
      // bindCardStyle, which is why both call sites run this before it.
      if (isStreaming) {
        imageTintList = gray
      }
    }

    vb.cardMore.apply {
      isClickable = !isStreaming
      imageTintList = if (isStreaming) gray else null
    }

    if (isStreaming) {
      vb.cardStar.isClickable = false
      vb.cardShare.isClickable = false
      vb.cardStar.imageTintList = gray
      vb.cardShare.imageTintList = gray
    } else {
      vb.cardStar.isClickable = true
      vb.cardShare.isClickable = true
      vb.cardStar.imageTintList = null
      vb.cardShare.imageTintList = null
    }

  }

  // Streaming counts as active if either the item or the player's copy of the recommend says so.
  private fun isStreamingActive(item: HomeRecommend): Boolean {
    val streaming = item.isStreaming == true
    val state = playerVm.getItemState(item.programId)
    val stateStreaming = state?.recommend?.isStreaming == true
    return streaming || stateStreaming
  }

  private fun bindTags(vb: ItemHomeCardBinding, item: HomeRecommend) {
    // Old tags are removed first, because a recycled container still holds the previous item's
    // views.
    vb.cardTagsContainer.removeAllViews()
    item.tags?.takeIf { it.isNotEmpty() }?.let { list ->
      val first = list[0]
      // Only the first tag is shown. The first literal selects an image tag, the second a chip
      // with the tag text, and any other value a small styled text view.
      val isDepth = first == "深度分析"
      val isUser = first == "用户创作"
      when {
        isDepth -> {
          val tagView1 = ImageView(vb.root.context).apply {
            setImageResource(R.drawable.ic_tag_depth_analysis)
            layoutParams = LinearLayout.LayoutParams(
              WRAP_CONTENT,
              WRAP_CONTENT
            )
          }
          vb.cardTagsContainer.addView(tagView1)
        }

        isUser -> {
          val tagView1 = ChipTextView(vb.root.context).apply {
            text = first
            layoutParams = LinearLayout.LayoutParams(
              WRAP_CONTENT,
              WRAP_CONTENT
            )
          }
          vb.cardTagsContainer.addView(tagView1)
        }

        else -> {
          val tagView1 = TextView(vb.root.context).apply {
            text = first
            textSize = 12f
            setTextColor(vb.root.context.getColor(R.color.text_secondary))
            setBackgroundResource(R.drawable.bg_tag)
            setPadding(6.dpToPx(), 2.dpToPx(), 6.dpToPx(), 2.dpToPx())
            layoutParams = LinearLayout.LayoutParams(
              WRAP_CONTENT,
              WRAP_CONTENT
            )
          }
          vb.cardTagsContainer.addView(tagView1)
        }
      }

    }
    // The container is made visible even when the item has no tags.
    vb.cardTagsContainer.isVisible = true
  }

  private fun bindProgramId(vb: ItemHomeCardBinding, item: HomeRecommend) {
    item.programId
  }

  // Waits frame by frame until the "more" button of the card showing this program is laid out.
  private suspend fun waitForCardLayout(programId: Long): View? {
    var found: View? = null
    // The loop stops once the card is found or fragment.isAdded turns false. The 800 ms timeout in
    // scheduleHighlight is the only other way out.
    while (fragment.isAdded && found == null) {
      // Falls back to the controller's current binding only when the player's current program is
      // the one requested.
      val binding = (cardHelper.bindingFor(programId)
        ?: cardHelper.currentBinding()?.takeIf { playerVm.currentItem?.recommend?.programId == programId }) as? ItemHomeCardBinding
      val more = binding?.cardMore
      // The button must be attached and have a non-zero size, or the tip would be anchored to an
      // unmeasured view.
      if (more != null && more.isAttachedToWindow && more.width > 0 && more.height > 0) {
        found = more
        continue
      }
      // This yields by posting to the fragment's view and resuming when the post runs. Without a
      // view, it resumes at once and the loop checks again.
      suspendCancellableCoroutine<Unit> { continuation ->
        val view = fragment.view
        if (view == null) {
          continuation.resume(Unit) {}
        } else {
          view.post { continuation.resume(Unit) {} }
        }
      }
    }
    return found
  }

  private fun bindCardStyle(vb: ItemHomeCardBinding, item: HomeRecommend, isPlaying: Boolean = false) {
    val sequenceMode = PlaySequenceController

    // Membership in the play sequence drives both the accent tint and the tip below.
    val isPause = sequenceMode.isInSequence(item)

    // Streaming items keep the tint set by bindPlayButton.
    if (item.isStreaming != true) {
      val tintColorRes = if (isPause) R.color.accent else R.color.icon_normal
      vb.cardPlayList.imageTintList = ColorStateList.valueOf(getColorRes(tintColorRes))
    }

    // The album-sequence tip is attempted only for a playing card in the sequence, and only while
    // a HomeFragment is the last fragment in the parent manager. The mutex keeps it from
    // overlapping the highlight tip.
    if (isPlaying && isPause) {
      val fragments = fragment.parentFragmentManager.fragments
      if (fragments.lastOrNull() is HomeFragment) {
        fragment.launchInViewLifecycleScope {
          mutex.withLock {
            TipsHelper.showTipIfAllowed(
              vb.cardPlayList,
              TipKind.ALBUM_SEQ,
              fragment,
              PopupPosition(true, endOffset = 40.dpToPx()),
              20
            )
          }
        }
      }
    }
  }

}
