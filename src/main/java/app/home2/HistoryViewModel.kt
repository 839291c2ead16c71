/*
 * Keeps the history list in a RecommendViewModel that loads through ProgramApi::getHistory within
 * viewModelScope.
 */
package app.home2

import androidx.lifecycle.viewModelScope
import app.ui.PageId
import com.cynolin.laifufm.api.ProgramApi
import com.github.dravedor.utils.ui.EventViewModel

class HistoryViewModel : EventViewModel() {
    val history = RecommendViewModel(viewModelScope, PageId.History, ProgramApi::getHistory)
}
