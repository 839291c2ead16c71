/*
 * Wraps consuming the CoffeeCustom tip in a loading state. A non-null provider is emitted to the
 * loading flow first, and null is emitted in finally, so the indicator clears on success, failure
 * or cancellation.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.CoroutineContextProvider
import app.telrelor.TipsHelper
import app.ui.TipKind
import com.github.dravedor.utils.ui.EventViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class CollectWithCompletionJob(
    private val provider: CoroutineContextProvider?,
    private val onError: (Exception) -> Unit
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            if (provider != null) EventViewModel.loadingFlow.emit(provider)
            TipsHelper.consumeTip(TipKind.CoffeeCustom)
        } catch (e: Exception) {
            // If the scope was cancelled, this throws here, so cancellation never reaches onError.
            scope.ensureActive()
            onError(e)
        } finally {
            if (provider != null) EventViewModel.loadingFlow.emit(null)
        }
    }
}
