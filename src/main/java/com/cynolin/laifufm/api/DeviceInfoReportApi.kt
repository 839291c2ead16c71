/*
 * Reports the cached OAID to the device-info endpoint, nested under a vendor key chosen from the
 * device's manufacturer and brand. Devices matching none of the listed vendors skip the network
 * call entirely.
 */
package com.cynolin.laifufm.api

import android.os.Build
import app.deviceid.DeviceIdFetcher
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import io.ktor.http.HttpMethod

object DeviceInfoReportApi : BaseApi() {

    override fun basePath(): String = ENDPOINT

    private const val ENDPOINT = "deviceinfo/report"

    private class ReportResultType : TypeToken<ApiResp<JsonElement>>()

    /**
     * 上报设备信息（OAID）到服务端。
     */
    suspend fun reportDeviceInfo(): JsonElement {
        /**
         * Both values are lowercased and compared as whole list entries, so manufacturer "Xiaomi"
         * matches "xiaomi", but a substring match would not.
         */
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val tags = listOf(manufacturer, brand)

        /**
         * Branch order decides ties: a device tagged both xiaomi and oppo is reported only under
         * xiaomi.
         */
        val appAttrs: Map<String, Any?>? = when {
            tags.contains("xiaomi") -> {
                mapOf(
                    "xiaomi" to mapOf(
                        "channel_type" to if (tags.contains("xiaomi")) "xiaomi" else "not_xiaomi",
                        "oaid" to (DeviceIdFetcher.cachedOaid ?: "")
                    )
                )
            }
            tags.contains("oppo") || tags.contains("oneplus") -> {
                mapOf(
                    "oppo" to mapOf(
                        "ouId" to (DeviceIdFetcher.cachedOaid ?: ""),
                        "channel" to when {
                            // OPPO maps to channel 1 and OnePlus to channel 2; oppo is checked
                            // first when both tags are present.
                            tags.contains("oppo") -> 1
                            tags.contains("oneplus") -> 2
                            else -> 0
                        }
                    )
                )
            }
            tags.contains("vivo") -> {
                mapOf(
                    "vivo" to mapOf(
                        "oaid" to (DeviceIdFetcher.cachedOaid ?: "")
                    )
                )
            }
            tags.contains("huawei") -> {
                mapOf(
                    "huawei" to mapOf(
                        "oaid" to (DeviceIdFetcher.cachedOaid ?: "")
                    )
                )
            }
            else -> null
        }

        /**
         * No request is made here; the caller gets an empty JsonPrimitive instead.
         */
        if (appAttrs == null) {
            return JsonPrimitive("")
        }

        /**
         * The resulting JSON looks like {"apps": {"vivo": {"oaid": "..."}}}, with a missing OAID
         * sent as an empty string.
         */
        val payload = mapOf("apps" to appAttrs)
        /**
         * The endpoint path is already complete, so no sub-path is appended.
         */
        val url = buildUrl("", basePath())
        return requestSuspend<JsonElement>(
            url = url,
            mode = HttpMethod.Post,
            resultType = ReportResultType(),
            body = { setJsonBody(payload) }
        )
    }
}
