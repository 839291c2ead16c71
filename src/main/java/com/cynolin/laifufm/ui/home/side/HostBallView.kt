/*
 * Shows the speakers of the playing voice item as a row of avatar balls, with a pulsing label
 * under them while any ball is listening. bindVoiceItem turns playback state into a buddy list and
 * a mode. setBuddyGroup matches that list to the ball views by index, reusing a ball of the right
 * kind and moving any other to a pool that obtainBall draws from. A list that arrives during a
 * layout pass is parked and applied on a later animation frame by the companion's refresh, which
 * gives up after 60 re-posts. Clicking a ball passes its nonzero host id to the listener set with
 * setOnBallClick.
 */
package com.cynolin.laifufm.ui.home.side

import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.cynolin.laifufm.ui.voice.LfExoPlayerManager
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.setTextColorRes
import app.res.AppColors
import app.res.AppResources
import app.telrelor.HostBuddy
import app.telrelor.HostBuddyItem
import app.telrelor.HostBuddyPreset
import app.telrelor.LoadingDotsAnimator
import app.host.disableClipping

class HostBallView @JvmOverloads constructor(
    context: android.content.Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private var ballClickListener: kotlin.Function1<Long, Unit>? = null
    private var ballMarginTop = 0
    private var ballWidth = 0
    private var ballSmallWidth = 0
    /**
     * Null until setDimmed is called; bindVoiceItem treats null like false.
     */
    private var dimmed: Boolean? = null

    /**
     * obtainBall and recycleBall move balls between these two lists: balls on screen in display
     * order, and detached balls kept for reuse.
     */
    private val ballViews = ArrayList<AvatarStateView>()
    private val ballPool = ArrayList<AvatarStateView>()
    private val hostLabel: TextView
    private val pulseAnimator: LoadingDotsAnimator
    /**
     * The group waiting for a layout pass to end, and how many frames the refresh has re-posted
     * for it.
     */
    private var pendingGroup: List<HostBuddy>? = null
    private var retryCount = 0
    private val updateRunnable = Runnable { refreshBuddyGroup(this) }

    fun getOnBallClick(): ((Long) -> Unit)? {
        return ballClickListener
    }

    fun setOnBallClick(listener: ((Long) -> Unit)?) {
        ballClickListener = listener
    }

    init {
        hostLabel = TextView(context).also {
            it.setTextColorRes(AppColors.hostLabelText)
            it.layoutParams = FrameLayout.LayoutParams(60.dpToPx(), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                topMargin = 300.dpToPx()
            }
        }.also { addView(it) }
        pulseAnimator = LoadingDotsAnimator(hostLabel, AppResources.hostLabelText)

        disableClipping()
        // Top margin 86dp and width 180dp; regular defaults to oversize, so one ball and several
        // balls both get 180dp.
        setSizes(86, 180)
        // Starts with two preset buddies, so a pair is shown before any item is bound.
        setBuddyGroup(listOf(HostBuddyPreset.Host1, HostBuddyPreset.Host3))
        updateBallModes(AvatarMode.IdleMode, null)
    }

    private fun getCurrBuddyGroup(): List<HostBuddy> {
        return ballViews.map { it.buddy }
    }

    fun updateBallModes(mode: AvatarMode, targetBuddy: HostBuddy?) {
        if (targetBuddy != null) {
            ballViews.forEach { b ->
                val useMode = if (b.buddy == targetBuddy) {
                    bringChildToFront(b.view)
                    mode
                } else {
                    AvatarMode.IdleMode
                }
                b.changeAction(useMode)
            }
        } else {
            ballViews.forEach { b ->
                b.changeAction(mode)
            }
        }

        if (hasListeningBall())  {
            hostLabel.visibility = VISIBLE
            pulseAnimator.startAnimation()
        } else {
            hostLabel.visibility = GONE
            pulseAnimator.stopAnimation()
        }
    }

    fun setBuddyGroup(newBuddyGroup: List<HostBuddy>) {
        // An equal buddy list leaves the views untouched, so repeated binds do not rebuild the
        // layout params.
        if (newBuddyGroup == getCurrBuddyGroup()) {
            return
        }
        // Child changes are deferred during a layout pass: the newest group replaces any parked
        // one and only one runnable stays queued.
        if (isInLayout) {
            pendingGroup = newBuddyGroup
            removeCallbacks(updateRunnable)
            postOnAnimation(updateRunnable)
            return
        }
        newBuddyGroup.forEachIndexed { i, buddy ->
            val ball = ballViews.getOrNull(i)
            // Example: if the ball at i is a RiveAvatarState but the buddy is a HostBuddyItem,
            // that ball is recycled out of ballViews and a HostAvatarState is inserted at the same
            // index.
            if (buddy is HostBuddyItem) {
                if (ball is HostAvatarState) {
                    ball.changeBuddy(buddy)
                } else {
                    if (ball != null) recycleBall(ball)
                    obtainBall(buddy).also { newBall ->
                        ballViews.add(i, newBall)
                        newBall.changeBuddy(buddy)
                    }
                }
            } else {
                if (ball is RiveAvatarState) {
                    ball.changeBuddy(buddy)
                } else {
                    if (ball != null) recycleBall(ball)
                    obtainBall(buddy).also { newBall ->
                        ballViews.add(i, newBall)
                        newBall.changeBuddy(buddy)
                    }
                }
            }
        }

        // Balls past the new group's length are recycled; for example, 3 balls and a 1-buddy group
        // recycle the last 2.
        val needRecycle = ballViews.size - newBuddyGroup.size
        if (needRecycle > 0) {
            ballViews.takeLast(needRecycle).forEach { recycleBall(it) }
        }

        // With two or more balls, the first gets a -50dp start margin and the last a -50dp end
        // margin, which shifts them toward their sides while middle balls stay centered. A single
        // ball uses the regular width.
        val hasMore = ballViews.size > 1
        ballViews.forEachIndexed { i, ball ->
            val view = ball.view
            view.layoutParams = FrameLayout.LayoutParams(
                if (hasMore) ballWidth else ballSmallWidth,
                if (hasMore) ballWidth else ballSmallWidth,
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                topMargin = ballMarginTop
                marginStart =
                    if (i == 0 && hasMore) -50.dpToPx()
                    else 0
                marginEnd =
                    if (i == ballViews.lastIndex && hasMore) -50.dpToPx()
                    else 0
            }
        }
    }

    fun obtainBall(buddy: HostBuddy): AvatarStateView {
        val ball: AvatarStateView
        if (buddy is HostBuddyItem) {
            // A pooled ball of the matching kind is reused before a new one is created.
            ball = ballPool.firstOrNull { it is HostAvatarState } ?: HostAvatarState(context, true)
        } else {
            ball = ballPool.firstOrNull { it is RiveAvatarState } ?: RiveAvatarState(context)
        }
        ballPool.remove(ball)
        // Forced back to idle so a pooled ball does not keep its old mode.
        ball.changeAction(AvatarMode.IdleMode, forceUpdate = true)
        addView(ball.view)
        ball.view.setOnClickListener {
            // The buddy is read at click time, so a ball changed through changeBuddy reports its
            // current host; an id of 0 skips the listener.
            val b = ball.buddy
            val hostId = when (b) {
                is HostBuddyItem -> b.host.hostId
                is HostBuddyPreset -> b.id.toLong()
                is HostIdBuddy -> b.id.toLong()
                else -> 0L
            }
            if (hostId != 0L) ballClickListener?.invoke(hostId)
        }
        return ball
    }

    fun recycleBall(ball: AvatarStateView) {
        ballViews.remove(ball)
        // The pulse is stopped and the mode reset before the ball is pooled, so it is idle when
        // reused.
        ball.stopPulse()
        ball.changeAction(AvatarMode.IdleMode, forceUpdate = true)
        removeView(ball.view)
        ballPool.add(ball)
    }

    fun hasListeningBall(): Boolean {
        return ballViews.any { it.mode is AvatarMode.ListeningMode }
    }

    fun setSizes(top: Int, oversize: Int, regular: Int = oversize) {
        // The arguments are in dp and are stored in pixels.
        this.ballMarginTop = top.dpToPx()
        this.ballWidth = oversize.dpToPx()
        this.ballSmallWidth = regular.dpToPx()
    }

    fun bindVoiceItem(speakingLevel: Double, item: LfExoPlayerManager.PlaybackState) {
        val cSpeakers = item.currentSpeakers().orEmpty().map {
            // Speaker ids arrive as Number and are widened to Long keys for speakerDataMap.
            item.recommend.speakerDataMap[(it as Number).toLong()].toBuddy()
        }

        // 0L is used as the key when no speaker id is found at the current position.
        val sourceSpeaker = item.recommend.speakerDataMap[item.speakerIdAtPosition() ?: 0L].toBuddy()
        val showList = cSpeakers.takeIf { it.isNotEmpty() }
            ?: listOf(sourceSpeaker)
        setBuddyGroup(showList)

        // Only the source speaker gets TalkingMode with the level; any other ball shown is set
        // idle.
        if (speakingLevel == 0.0 || dimmed == true) {
            updateBallModes(AvatarMode.IdleMode, null)
        } else {
            updateBallModes(AvatarMode.TalkingMode(speakingLevel), sourceSpeaker)
        }
    }

    fun setDimmed(dimmed: Boolean) {
        this.dimmed = dimmed
        // Dimming only fades the view to 0.2 alpha and keeps later binds idle; the balls are still
        // shown and clickable.
        this.alpha = if (dimmed) 0.2f else 1f
    }

    override fun onDetachedFromWindow() {
        // Drops the parked group and the queued refresh, so nothing is applied after detach.
        removeCallbacks(updateRunnable)
        pendingGroup = null
        retryCount = 0
        pulseAnimator.stopAnimation()
        ballViews.forEach { it.stopPulse() }
        super.onDetachedFromWindow()
    }

    companion object {
        // Applies a group that arrived during layout, retrying on later frames for a bounded number of tries.
        private fun refreshBuddyGroup(view: HostBallView) {
            if (!view.isAttachedToWindow) {
                view.pendingGroup = null
                view.retryCount = 0
                return
            }
            val group = view.pendingGroup
            if (group == null) {
                view.retryCount = 0
                return
            }
            if (view.isInLayout) {
                // Post-increment: the check sees 0 through 60, so up to 60 re-posts happen and the
                // 61st in-layout check drops the group.
                if (view.retryCount++ >= 60) {
                    view.pendingGroup = null
                    view.retryCount = 0
                    return
                }
                view.postOnAnimation(view.updateRunnable)
                return
            }
            // Cleared before the call, so setBuddyGroup applies the group directly now that layout
            // is no longer running.
            view.pendingGroup = null
            view.retryCount = 0
            view.setBuddyGroup(group)
        }
    }
}
