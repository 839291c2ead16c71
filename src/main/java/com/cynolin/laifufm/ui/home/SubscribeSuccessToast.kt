/*
 * Coroutine body that shows a normal-style toast confirming that subscribing to the album
 * succeeded.
 */
package com.cynolin.laifufm.ui.home

import app.lifecycle.fragment.ToastUtil
import app.ui.UiFactory
import kotlinx.coroutines.CoroutineScope

internal class SubscribeSuccessToast : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ToastUtil.show(UiFactory.normalToastText("订阅专辑成功"))
    }
}
