// Stand-in for the ad-conversion SDK's lifecycle callback (see com.bytedance.ads.convert.BDConvert).
package com.bytedance.ads.convert.callback

interface BDConvertLifecycleCallback {
    fun onInitFailure(reason: Int, throwable: Throwable?)
    fun onInitSuccess()
    fun onEventSendFailure(eventName: String, reason: Int, eventId: String, throwable: Throwable?)
    fun onOtherError(reason: Int, throwable: Throwable?)
    fun onEventSendSuccess(eventName: String, eventId: String)
}
