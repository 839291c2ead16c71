// Stand-in for the ad-conversion SDK's event helper (see com.bytedance.ads.convert.BDConvert): the SDK never
// starts here, so like the real one before a successful init it sends nothing.
package com.bytedance.ads.convert.event

object ConvertReportHelper {
    @JvmStatic
    fun onEventRegister(registerMethod: String, isSuccess: Boolean) {}

    @JvmStatic
    fun onEventPurchase(
        contentType: String, contentName: String, contentId: String, contentNumber: Int,
        paymentChannel: String, currency: String, isSuccess: Boolean, currencyAmount: Int,
    ) {}
}
