/*
 * Hands the draft progress to the view's bindProgress.
 */
package app.telrelor

import com.cynolin.laifufm.ui.home.side.VaCreateCaseView

private suspend fun forwardState(presenter: VaCreateCaseView, draft: VaCreateProgress) {
    presenter.bindProgress(draft)
}
