/*
 * Shows a picked avatar at once through avatarState. It then uploads the bitmap, sets the account
 * avatar to the returned URL and refreshes the user profile. A loading tip is shown while the
 * network work runs.
 */
package app.home2

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import app.lifecycle.fragment.launchContext
import com.cynolin.laifufm.api.SmsAuthApi
import com.cynolin.laifufm.util.UserProfile
import com.github.dravedor.utils.ui.BaseActivity
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import com.github.dravedor.utils.ui.exceptionHandler

class AvatarViewModel : EventViewModel() {
    val avatarState = createStateFlow<Bitmap?>(null)

    fun onAvatarConfirmed(bitmap: Bitmap) {
        // The bitmap is shown before the upload and is not reverted if the upload fails.
        avatarState.value = bitmap
        val tip = BaseActivity.config().loading
        val onError = exceptionHandler
        viewModelScope.launch(launchContext()) {
            try {
                if (tip != null) {
                    EventViewModel.loadingFlow.emit(tip)
                }
                val url = SmsAuthApi.uploadBitmap(bitmap)
                // This must follow the upload, because it needs the URL that the upload returns.
                SmsAuthApi.updateAvatar(url)
                UserProfile.setRefreshEnabled(true)
                UserProfile.refreshIfNeeded()
            } catch (e: Exception) {
                // If the job was cancelled, this throws, so cancellation is not reported as an
                // error.
                ensureActive()
                onError(e)
            } finally {
                if (tip != null) {
                    EventViewModel.loadingFlow.emit(null)
                }
            }
        }
    }
}
