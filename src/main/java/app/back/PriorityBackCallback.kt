/*
 * Predictive back callback always registered at the dispatcher's overlay priority.
 */
package app.back

import android.window.OnBackInvokedDispatcher

internal class PriorityBackCallback(dispatcher: OnBackInvokedDispatcher) : PredictiveBackCallback(dispatcher, OnBackInvokedDispatcher.PRIORITY_OVERLAY)
