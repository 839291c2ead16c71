/*
 * Holds the state for SMS login: the phone number and the two network steps that use it. The phone
 * is prefilled from the last saved login phone, and onPhoneChanged keeps it, LoginSdkManager and
 * the saved hint in step. sendCode and login each run on an IO coroutine that shows the configured
 * loading, calls SmsAuthApi with the current phone.value, and hides the loading in finally.
 * sendCode can navigate to the code page. login hands the resulting user info to LoginSdkManager.
 */
package app.login

import androidx.lifecycle.viewModelScope
import app.lifecycle.fragment.Dispatchers
import app.res.AppResources
import app.ui.UiFactory
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.ui.login.LoginCodeLp
import com.cynolin.laifufm.util.LocalData
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.EventViewModel
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.exceptionHandler
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class LoginViewModel() : EventViewModel() {

    val phone = createStateFlow("")

    val events = createEventFlow(false)

    init {
        // Only a non-empty saved phone replaces the initial empty string.
        val lastLoginPhone = LocalData.saveHintFlow.value.lastLoginPhone
        if (lastLoginPhone.isNotEmpty()) {
            phone.emitTo(lastLoginPhone)
        }
    }

    fun onPhoneChanged(newPhone: String) {
        phone.emitTo(newPhone)
        LoginSdkManager.setPhoneNumber(newPhone)
        // Partial input is not persisted: a 10-character number is skipped, but any number of 11
        // or more characters is saved as the login hint.
        if (newPhone.length >= 11) {
            LocalData.updateSaveHint { lastLoginPhone = newPhone }
        }
    }

    fun login(newCode: String) {
        // Notify the screen of the failure and show a toast
        val onError: (Exception) -> Unit = {
            events.emitSafely(Unit)
            EventViewModel.toastFlow.emitSafely(UiFactory.errorToast(AppResources.loginFailed, false))
        }
        // If the config has no loading, nothing is shown or hidden around the request.
        val loading = BaseActivity.config().loading
        viewModelScope.launch(Dispatchers.IO) {
            // Loading is shown while the request runs and always hidden afterwards
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                val userInfo = UserProfile.login {
                    SmsAuthApi.instance.verifySmsCode(
                        phone.value, newCode
                    )
                }
                LoginSdkManager.onLoginSuccess(userInfo)
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, for example when viewModelScope is
                // cleared, so cancellation does not trigger onError.
                ensureActive()
                onError(e)
            } finally {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }

    fun sendCode(showHint: Boolean) {
        val loading = BaseActivity.config().loading
        // Captures the handler when the call is made, before the coroutine starts.
        val onError = exceptionHandler
        viewModelScope.launch(Dispatchers.IO) {
            // Loading is shown while the request runs and always hidden afterwards
            try {
                if (loading != null) {
                    EventViewModel.loadingFlow.emit(loading)
                }
                SmsAuthApi.instance.sendSmsCode(phone.value)
                // Navigation to the code page happens only after the SMS request returns without
                // throwing, and only when showHint is set.
                if (showHint) {
                    EventViewModel.navigationFlow.emitSafely(LoginCodeLp.instance)
                }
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
