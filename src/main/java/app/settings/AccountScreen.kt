/*
 * Builds the Account page with two card sections: one shows the signed-in user's phone number, the
 * other has a logout row. The logout row opens a confirmation dialog. Confirming starts a
 * coroutine in the view lifecycle scope that shows a loading event, calls SmsAuthApi.deleteUser
 * and then clears the stored token. Any error goes to the shared exception handler, and the
 * loading event is cleared at the end. The phone row reads UserProfile.userState once, when the
 * layout is built.
 */
package app.settings

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import app.lifecycle.fragment.addSpace
import app.lifecycle.fragment.addWeightedSpace
import app.lifecycle.fragment.launchContext
import app.lifecycle.fragment.setBackgroundColorRes
import app.lifecycle.fragment.setBold
import app.lifecycle.fragment.setTextColorRes
import app.lifecycle.fragment.setTextSizeRes
import app.res.AppColors
import app.res.AppResources
import app.res.DimenRes
import app.settings.LayoutBuilder.addClickableRow
import app.settings.LayoutBuilder.addSection
import app.settings.LayoutBuilder.addSlotRow
import app.theme.ThemeProvider
import app.dialog.AlertBuilder
import app.ui.TitleToolbarView
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.LinearLayoutFragment
import com.github.dravedor.utils.ui.ToolbarPage
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler

class AccountScreen : LinearLayoutFragment() {

    /**
     * Created on first access, which needs an attached context, and kept for this fragment's
     * lifetime.
     */
    private val presenter by lazy { createPresenter() }
    override val binding: ToolbarPage get() = presenter

    override fun LinearLayout.setupLayout() {
        val layout = this
        layout.setBackgroundColorRes(AppColors.pageBackground)

        // Each section is preceded by a spacer, 16 dp before the phone card and 12 dp before the
        // logout card; addSection adds no top margin by default.
        layout.addSpace(16)

        layout.addSection {
            addPhoneSection()
        }

        layout.addSpace(12)

        layout.addSection {
            addLogoutSection()
        }
    }

    private fun LinearLayout.addPhoneSection() {
        addSlotRow(
            labelRes = AppResources.phoneLabel,
            startIconRes = null,
        ) {
            // The content lambda runs with the slot row as receiver, so the spacer and number go
            // into the same horizontal row as the label.
            addPhoneValue()
        }
    }

    private fun LinearLayout.addPhoneValue() {
        // The spacer is added before the TextView, so it sits between the label added by
        // addSlotRow and the phone number.
        addWeightedSpace()
        TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            setTextSizeRes(DimenRes.body).setBold()
            setTextColorRes(AppColors.primaryText)
            // Requires userState to hold a UserProfile.User when the layout is built; the cast
            // throws otherwise. The number is read once, and later changes to userState do not
            // update it.
            text = "+86 ${(UserProfile.userState.value as UserProfile.User).info.phoneSafe}"
        }.let(::addView)
    }

    private fun LinearLayout.addLogoutSection() {
        addClickableRow(labelRes = AppResources.logoutLabel, startIconRes = null) {
            showLogoutDialog()
        }
    }

    private fun showLogoutDialog() {
        val dialogTheme = ThemeProvider.current().dialogTheme()
        AlertBuilder(requireContext(), dialogTheme).apply {
            setTitle(AppResources.logoutTitle)
            setMessage(AppResources.logoutMessage)
            setPositiveButton(AppResources.confirmLabel) { dialog, _ ->
                dialog.dismiss()
                // The scope, loading event and error handler are read at click time on the calling
                // thread and then used inside the coroutine.
                val scope = viewLifecycleScope
                val event = BaseActivity.config().loading
                val onError = exceptionHandler
                scope.launch(launchContext()) {
                    try {
                        // A null loading event from the activity config means no loading state is
                        // emitted at all.
                        event?.let { EventViewModel.loadingFlow.emit(it) }
                        SmsAuthApi.deleteUser()
                        // Runs only if deleteUser returns normally; when it throws, the token
                        // stays and the error goes to onError.
                        UserProfile.clearToken()
                    } catch (e: Exception) {
                        // catch (Exception) also catches CancellationException. ensureActive
                        // rethrows when the scope is cancelled, so a cancellation is not reported
                        // through onError.
                        ensureActive()
                        onError(e)
                    } finally {
                        // Emitting null clears the loading state whether deleteUser succeeded or
                        // threw.
                        event?.let { EventViewModel.loadingFlow.emit(null) }
                    }
                }
            }
            setNegativeButton(AppResources.cancelLabel) { dialog, _ ->
                dialog.dismiss()
            }
        }
            .create()
            .show()
    }

    private fun createPresenter() =
        TitleToolbarView(requireContext(), AppResources.accountTitle, 44)
}
