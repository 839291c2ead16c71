/*
 * Exposes a RecommendViewModel on this view model's scope, set up with PageId.MyStar and
 * ProgramApi::getMyCollection.
 */
package app.home2

import androidx.lifecycle.viewModelScope
import app.ui.PageId
import com.cynolin.laifufm.api.ProgramApi
import com.github.dravedor.utils.ui.EventViewModel

// ── ViewModel ───────────────────────────────────────────────────

class MyStarViewModel : EventViewModel() {
    val viewModel = RecommendViewModel(viewModelScope, PageId.MyStar, ProgramApi::getMyCollection)
}
