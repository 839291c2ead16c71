/*
 * Builds a settings page as a vertical LinearLayout fragment. It has two grouped sections of rows:
 * mute, background and account in the first, about and more settings in the second. Below them sit
 * a logout button, a third-party list link and a footer. The mute switch takes its starting state
 * from the profile prefs flow and the local save hint, then follows the prefs flow for as long as
 * the view lives. Toggling it updates both local stores at once and sends the change to the server
 * on a background dispatcher. Logout asks for confirmation first and shows a loading value around
 * the logout call, while the other rows navigate to their own pages.
 */
package app.settings

import app.dialog.AlertBuilder
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.asFloat
import app.lifecycle.fragment.backgroundDispatcher
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.styleText
import app.lifecycle.fragment.centerLayoutHorizontal
import app.lifecycle.fragment.centerTextGravity
import app.lifecycle.fragment.dpToPx
import app.lifecycle.fragment.getColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.lifecycle.fragment.withOpaqueAlpha
import app.res.AppColors
import app.res.AppDrawables
import app.res.AppResources
import app.res.DimenRes
import app.theme.ThemeProvider
import app.ui.TitleToolbarView
import com.cynolin.laifufm.api.ClickReporter
import com.cynolin.laifufm.api.UserApi
import com.cynolin.laifufm.ui.setting.AboutLp
import com.cynolin.laifufm.ui.setting.AccountLp
import com.cynolin.laifufm.ui.setting.BackgroundLp
import com.cynolin.laifufm.ui.setting.MoreSettingLp
import com.cynolin.laifufm.ui.web.WebLp
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage
import com.google.android.material.materialswitch.MaterialSwitch
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler

class MainSettingLp : LinearLayoutFragment() {
    /**
     * The header is built on first access, and createHeader calls requireContext, so that first
     * access must happen while the fragment is attached to a context.
     */
    public override val binding: ToolbarPage by lazy { createHeader() }

    /**
     * Views appear in the order they are added. The weighted space takes any height left over, so
     * when the sections are shorter than the page, the logout button, link and footer sit at the
     * bottom.
     */
    override fun LinearLayout.setupLayout() {
        centerLayoutHorizontal()

        addSpace(16)

        with(LayoutBuilder) {
            addSection {
                addPreferenceSection()
            }

            addSpace(16)

            addSection {
                addAboutSection()
            }
        }

        addWeightedSpace()

        val logoutWidth = 310.dpToPx()
        val logoutHeight = 48.dpToPx()
        addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(logoutWidth, logoutHeight)
            centerTextGravity()
            // One color serves for both the text and the outline stroke, so the two always match.
            val logoutButtonColor = withOpaqueAlpha(0xFF3A30)
            setTextSizeRes(DimenRes.logoutTextSize).styleText(logoutButtonColor)
            // The existing background is reused when it is a GradientDrawable, and a new one is
            // made otherwise. mutate() gives this view its own drawable state, so changing the
            // color, radius and stroke does not change other views that share the same drawable.
            val logoutDrawable = background as? GradientDrawable ?: GradientDrawable()
            logoutDrawable.mutate()
            logoutDrawable.setColor(Color.TRANSPARENT)
            val logoutCornerInset = 32.dpToPx()
            // The 32dp radius is more than half of the 48dp button height.
            logoutDrawable.cornerRadius = logoutCornerInset.asFloat()
            logoutDrawable.setStroke(1.dpToPx(), logoutButtonColor)
            background = logoutDrawable
            setText(AppResources.logoutButtonText)
            setOnClickListener {
                showLogoutDialog(it)
            }
        })

        val brandTopMargin = 54.dpToPx()
        val brandBottomMargin = 4.dpToPx()
        addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = brandTopMargin
                bottomMargin = brandBottomMargin
            }
            val brandColor = withOpaqueAlpha(0x7AFF)
            setTextSizeRes(DimenRes.smallTextSize).styleText(brandColor)
            setText(AppResources.thirdPartyListLink)
            setOnClickListener {
                openThirdPartyList(it)
            }
        })

        addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 12.dpToPx()
            }
            setTextSizeRes(DimenRes.smallTextSize).setTextColorRes(AppColors.footerTextColor)
            setText(AppResources.footerText)
        })
    }

    private fun LinearLayout.addPreferenceSection() {
        with(LayoutBuilder) {
            addSlotRow(AppResources.muteTitle, AppDrawables.muteIcon) {
                addMuteSwitchItem(this)
            }

            addClickableRow(AppResources.backgroundTitle, AppDrawables.backgroundIcon) {
                openBackground()
            }

            addClickableRow(AppResources.accountTitle, AppDrawables.accountIcon) {
                openAccount()
            }
        }
    }

    private fun addMuteSwitchItem(layout: LinearLayout) {
        // The weighted space pushes the switch to the end of its row.
        layout.addWeightedSpace()
        val muteSwitch = MaterialSwitch(layout.context).apply {
            thumbIconDrawable = null
            // The first state set that matches is used: a checked switch gets the on track color,
            // and any other state gets the off color.
            trackTintList = ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf(-android.R.attr.state_checked)
                ),
                intArrayOf(AppColors.switchTrackOn.getColorRes(), AppColors.switchTrackOff.getColorRes())
            )
            thumbTintList = ColorStateList.valueOf(Color.WHITE)
        }
        val muteSwitchListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            onMuteChanged(isChecked)
        }
        // The switch starts checked if either flag is true. For example, mute=false with
        // defaultMuteOnLaunch=true shows the switch on before the prefs state has loaded.
        val initialMute = UserProfile.getPrefsState().value.mute || LocalData.saveHintFlow.value.defaultMuteOnLaunch
        muteSwitch.setMuteSwitchSilently(muteSwitchListener, initialMute)
        // Collection runs in the view lifecycle scope, so it stops when the view is destroyed.
        // Emissions are ignored until hasInit is true, so an uninitialized default never
        // overwrites the combined starting value. After that, state.mute alone decides the switch.
        viewLifecycleScope.launch {
            UserProfile.getPrefsState().collectLatest { state ->
                if (state.hasInit) {
                    // The switch is set silently so that prefs-driven updates never call
                    // onMuteChanged, which would start another server request.
                    muteSwitch.setMuteSwitchSilently(muteSwitchListener, state.mute)
                }
            }
        }
        layout.addView(muteSwitch)
    }

    /**
     * Both local stores are updated before the server call, so the page and the prefs flow show
     * the new value at once. The prefs update also reaches the collector above, which sets the
     * switch to the value it already has.
     */
    private fun onMuteChanged(isChecked: Boolean) {
        LocalData.updateSaveHint { defaultMuteOnLaunch = isChecked }
        UserProfile.getPrefsState().update { it.copy(mute = isChecked) }
        // The handler is read here, on the calling thread, and the background coroutine uses only
        // this captured value.
        val onError = exceptionHandler
        viewLifecycleScope.launch(backgroundDispatcher()) {
            try {
                UserApi.updateMute(isChecked)
            } catch (e: Exception) {
                // If the scope has been cancelled, for example because the view was destroyed,
                // ensureActive throws CancellationException, so the error is not passed to
                // onError.
                ensureActive()
                onError(e)
            }
        }
        ClickReporter.reportCollectClick(2, isChecked)
    }

    // Detaches the listener while changing the state so that it only reacts to user input.
    private fun MaterialSwitch.setMuteSwitchSilently(
        muteSwitchListener: CompoundButton.OnCheckedChangeListener,
        isChecked: Boolean
    ) {
        setOnCheckedChangeListener(null)
        this.isChecked = isChecked
        setOnCheckedChangeListener(muteSwitchListener)
    }

    private fun openBackground() {
        navigate(BackgroundLp)
    }

    private fun openAccount() {
        navigate(AccountLp)
    }

    private fun showLogoutDialog(view: View) {
        AlertBuilder(requireContext(), ThemeProvider.current().dialogTheme()).apply {
            setTitle(AppResources.logoutDialogTitle)
            setMessage(AppResources.logoutDialogMessage)
            // The positive button is the cancel action and only closes the dialog. The logout
            // itself runs from the negative button.
            setPositiveButton(AppResources.logoutDialogCancel) { dialog, _ -> dialog.dismiss() }
            setNegativeButton(AppResources.logoutDialogConfirm) { dialog, _ ->
                dialog.dismiss()
                // The loading value comes from the activity config. When it is null, no loading
                // events are emitted at all.
                val loading = BaseActivity.config().loading
                val onError = exceptionHandler
                viewLifecycleScope.launch(backgroundDispatcher()) {
                    try {
                        if (loading != null) {
                            EventViewModel.loadingFlow.emit(loading)
                        }
                        UserProfile.logout()
                    } catch (e: Exception) {
                        ensureActive()
                        onError(e)
                    } finally {
                        if (loading != null) {
                            EventViewModel.loadingFlow.emit(null)
                        }
                    }
                }
            }
        }
            .create()
            .show()
    }

    private fun openThirdPartyList(view: View) {
        // The web page is launched with the context through WebLp, not through navigate as the
        // other rows are.
        WebLp("https://agreement.app.example/third_party_information_sharing_list.html").launch(requireContext())
    }

    private fun LinearLayout.addAboutSection() {
        with(LayoutBuilder) {
            addClickableRow(AppResources.aboutTitle, AppDrawables.aboutIcon) {
                openAbout()
            }

            addClickableRow(AppResources.moreSettingTitle, AppDrawables.moreSettingIcon) {
                openMoreSetting()
            }
        }
    }

    private fun openAbout() {
        navigate(AboutLp)
    }

    private fun openMoreSetting() {
        navigate(MoreSettingLp)
    }

    private fun createHeader(): TitleToolbarView {
        return TitleToolbarView(requireContext(), AppResources.settingsTitle, 44)
    }
}
