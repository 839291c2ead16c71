package app.host

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.AlertBuilder
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes
import app.theme.ThemeProvider
import app.ui.UiFactory.styleAsButton
import app.lifecycle.fragment.ActivityUtils
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.centerLayoutHorizontal
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.resolveColor
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setPaddingDp
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextLineHeight
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.setTextSizeSp
import com.cynolin.laifufm.util.UserProfile
import com.cynolin.laifufm.api.HostApi
import com.cynolin.laifufm.ui.custom.CreateHostLp
import com.cynolin.laifufm.ui.custom.CustomHostAct
import com.cynolin.laifufm.ui.web.DeepLinkRouter
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches for voice invites and routes an accepted one to the host editing screen. It checks once
 * at start, again on login, 20 seconds after each accept signal, and on any delay the API returns.
 * When a check finds a complete invite it shows a dialog, and the user's choice goes to bindHost.
 */
class VoiceInviteManager(
    override val scope: CoroutineScope,
    private val doAfterReceiveHost: suspend () -> Unit,
) : CoroutineLauncher {

    companion object {
        /**
         * No replay and no buffer, so emit suspends until every current collector has received the
         * value, and a value emitted with no collector is lost.
         */
        private val pingChannel = MutableSharedFlow<Unit>()
        private val acceptChannel = MutableSharedFlow<Unit>()
        /**
         * One buffered slot with DROP_OLDEST means emit never suspends, and a newer value replaces
         * one not yet collected.
         */
        private val latestChannel = MutableSharedFlow<CreateHostLp>(
            extraBufferCapacity = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

        fun getAcceptChannel() = acceptChannel
        fun getPingChannel() = pingChannel
        fun getLatestChannel() = latestChannel

        /**
         * bindHost sets this when no CustomHostAct is open, just before it starts that activity.
         */
        var currentHost: CreateHostLp? = null
    }

    /**
     * Set when a check starts and cleared in invokeOnCompletion, so only one HostApi.checkVoice
     * call runs at a time.
     */
    private val checking = AtomicBoolean(false)
    /**
     * Taken from the first complete invite found by checkInvites and sent later by bindHost.
     */
    private var inviteId: Long? = null
    /**
     * True from dialog creation until a button calls onResult; checkInvites does nothing while it
     * is set.
     */
    private var dialogShowing = false
    /**
     * The recheck timer from the last result. Each checkInvites call cancels it first, so at most
     * one timer is pending.
     */
    private var pendingJob: Job? = null

    /**
     * Each call adds three collectors that run until scope is cancelled, so calling this twice
     * doubles every reaction.
     */
    fun startCollectors() {
        checkInvites()
        scope.launch { DeepLinkRouter.receiveFlow.collect { token -> handleToken(token) } }
        scope.launch { UserProfile.userState.collect { user -> if (user.isLogin) checkInvites() } }
        scope.launch {
            // The collector handles signals one after another, so a signal that arrives during the
            // 20-second wait is handled only after the current check. Its emitter stays suspended
            // until then.
            acceptChannel.collect {
                // 收到通知后等待 20 秒再重新检查
                delay(20_000)
                checkInvites()
            }
        }
    }

    private suspend fun handleToken(token: String?) {
        if (token == null) return
        // Resetting the value stops the same token from being handled twice. The null this emits
        // returns early above.
        DeepLinkRouter.receiveFlow.value = null
        launchIn {
            if (HostApi.receiveShare(token)) doAfterReceiveHost()
        }
    }

    private fun checkInvites() {
        // The cancel comes before the guard, so a call that is skipped because a check is running
        // or a dialog is open still drops the scheduled recheck.
        pendingJob?.cancel()
        if (!checking.get() && !dialogShowing) {
            checking.set(true)
            launchIn(null) {
                    val result = HostApi.checkVoice()
                    // A null or non-positive value schedules nothing. For example, 5000 runs
                    // checkInvites again 5 seconds later.
                    result.nextCheckTimeMs?.takeIf { it > 0 }?.let { waitMs ->
                        pendingJob = scope.launch {
                            delay(waitMs)
                            checkInvites()
                        }
                    }
                    // Only the first complete invite is used. After a 600 ms pause the dialog is
                    // built on MainScope, which runs on the main thread.
                    result.invites?.firstOrNull { it.isComplete }?.let { complete ->
                        inviteId = complete.inviteId
                        delay(600)
                        MainScope().launch { showSuccessDialog() }
                    }


            }.invokeOnCompletion {
                checking.set(false)
            }
        }
    }

    private fun bindHost(useNow: Boolean) {
        // Declining tells the API with false and does not navigate.
        if (!useNow) {
            launchIn(null) {
                HostApi.receiveInvite(inviteId, false)
            }
            return
        }
        // Searches every open activity, not only the top one, for an existing CustomHostAct.
        val activity = BaseActivity.allActivities().firstOrNull { it is CustomHostAct }
        val lp = CreateHostLp(null, inviteId)
        when (activity) {
            is CustomHostAct -> {
                // An open HostEditFragment receives the value on latestChannel. Otherwise it goes
                // out through EventViewModel.navigationFlow.
                val hasHostMainFragment = activity.supportFragmentManager.fragments.any { it is HostEditFragment }
                if (hasHostMainFragment) {
                    latestChannel.emitSafely(lp)
                } else {
                    EventViewModel.navigationFlow.emitSafely(lp)
                }
            }

            else -> {
                // 使用静态变量暂存
                currentHost = lp
                // If currentActivity throws, or the result is null, no activity starts, but
                // currentHost is still set.
                val top = runCatching { BaseActivity.currentActivity() }.getOrNull()
                top?.runOnUiThread {
                    ActivityUtils.startActivity(top, CustomHostAct::class, null, null)
                }

            }
        }

    }

    private fun showSuccessDialog() {
        // Starts as a no-op. After show it is replaced, so the close icon and the cancel text
        // (false) and the use button (true) all go through the same handler.
        var onResult: (Boolean) -> Unit = {}
        val top = BaseActivity.currentActivity()
        LinearLayout(top).apply layout@{
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20))
            val color = context.resolveColor(AppColors.dialogBackground)
            background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                mutate()
                setColor(color)
                cornerRadius = dpToPx(20).asFloat()
            }
            centerLayoutHorizontal()

            addView(ImageView(context).apply {
                // -2 is WRAP_CONTENT. The close icon sits at the right edge.
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.END
                }
                setImageDrawable(this@apply.resolveBackground())
                setOnClickListener { onResult.invoke(false) }
            })

            addView(TextView(context).apply {
                // A 106 dp square with a 60 dp radius, more than half its side, draws as a circle.
                layoutParams = LinearLayout.LayoutParams(dpToPx(106), dpToPx(106)).apply {
                    topMargin = dpToPx(4)
                }
                text = "🎉"
                setTextSizeSp(46)
                centerTextGravity()
                val accentColor = context.resolveColor(AppColors.emojiBackground)
                background = (background as? GradientDrawable ?: GradientDrawable()).apply {
                    mutate()
                    setColor(accentColor)
                    cornerRadius = dpToPx(60).asFloat()
                }
            })

            addView(TextView(context).apply {
                setPaddingDp(0, 24)
                text = "恭喜，获得朋友的克隆音色，快去创作吧"
                setTextSizeSp(20)
                setTextLineHeight(30)
                setBold()
                centerTextGravity()
            })

            addView(TextView(context).apply {
                // -1 is MATCH_PARENT, so the button spans the full width.
                layoutParams = LinearLayout.LayoutParams(-1, dpToPx(48)).apply {
                    bottomMargin = dpToPx(16)
                }
                text = "立刻使用朋友音色"
                styleAsButton()
                setOnClickListener { onResult.invoke(true) }
            })

            addView(TextView(context).apply {
                setText(AppResources.cancel)
                centerTextGravity()
                setTextSizeRes(DimenRes.textSmall)
                setTextColorRes(AppColors.secondaryText)
                setOnClickListener { onResult.invoke(false) }
            })

            val dialog = AlertBuilder(top, ThemeProvider.current().dialogTheme()).apply {
                // Set before show, so a check that starts while the dialog is being built is
                // blocked.
                dialogShowing = true
                // Back and outside touches can't close the dialog, so only onResult clears
                // dialogShowing.
                setCancelable(false)
                setView(this@layout)
            }.create()

            dialog.show()

            // Clears the flag before bindHost, so the next checkInvites call can run again.
            onResult = {
                dialogShowing = false
                dialog.dismiss()
                bindHost(it)
            }
        }
    }
}
