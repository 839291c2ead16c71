/*
 * Builds HostEditViewModel lazily, so handler must be set before store is first read.
 */
package app.host

import androidx.lifecycle.viewModelScope
import com.github.dravedor.utils.ui.EventViewModel

class ChatViewModel : EventViewModel() {
    var handler: suspend () -> Unit = {}
    val store by lazy { HostEditViewModel(viewModelScope, handler) }
}
