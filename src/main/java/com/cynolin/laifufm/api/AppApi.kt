/*
 * Wraps the app's server calls for update info, remote configuration, device registration, program
 * reporting, tip feedback and a share tracking event. Most methods build a URL with
 * buildStaticUrl, an HttpRequestBuilder holding any form fields, and a TypeToken, then pass them
 * to the inherited request. The method's return type is the payload inside the ApiResp that the
 * token describes. fetchConfig also parses several keys from the raw config map, whether each
 * arrives as a JSON string or as an object, and stores them in TipsHelper and SwitchConfigCenter.
 * reportWebShare skips request, runs an HttpStatement on the shared client and only logs the
 * reply.
 */
package com.cynolin.laifufm.api

import com.cynolin.laifufm.ui.web.NewYearShare
import com.cynolin.laifufm.util.ChannelTagsConfig
import com.cynolin.laifufm.util.HintContex
import com.cynolin.laifufm.util.PlaceHoldersConfig
import com.cynolin.laifufm.util.PlayerErrorReportConfig
import com.cynolin.laifufm.util.ReportLabel
import com.cynolin.laifufm.util.TipsItem
import com.cynolin.laifufm.util.UpdateInfo
import com.cynolin.laifufm.util.UserProfile
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import app.lifecycle.fragment.BitmapSaver
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import app.telrelor.TipsHelper
import app.ui.AppLogger
import app.ui.SwitchConfigCenter
import app.ui.TipKind

/**
 * A singleton, so every caller shares one BaseApi setup.
 */
object AppApi : BaseApi() {
    // ===== 系统信息接口（版本检测） =====

    class AppInfoTypeToken : TypeToken<ApiResp<UpdateInfo>>()

    /**
     * Posts an empty form and returns the UpdateInfo unwrapped from ApiResp.
     */
    suspend fun fetchAppInfo(): UpdateInfo {
        val url = buildStaticUrl("get", "appinfo/")
        val httpMethod = HttpMethod.Post
        val formParams = HttpRequestBuilder()
        return request(url, httpMethod, AppInfoTypeToken(), formParams, false)
    }

    // ===== 配置相关接口 =====

    class ConfigTypeToken : TypeToken<ApiResp<HashMap<String, JsonElement>>>()
    /**
     * Each config type gets two tokens for the same class, one used when the value is a JSON
     * string and one when it is an inline object.
     */
    class ChannelTagsTypeToken : TypeToken<ChannelTagsConfig>()
    class ChannelTagsObjectTypeToken : TypeToken<ChannelTagsConfig>()
    class HintContexTypeToken : TypeToken<HintContex>()
    class HintContexObjectTypeToken : TypeToken<HintContex>()
    class PlaceHoldersTypeToken : TypeToken<PlaceHoldersConfig>()
    class PlaceHoldersObjectTypeToken : TypeToken<PlaceHoldersConfig>()
    class PlayerErrorReportTypeToken : TypeToken<PlayerErrorReportConfig>()
    class PlayerErrorReportObjectTypeToken : TypeToken<PlayerErrorReportConfig>()
    class TipsItemTypeToken : TypeToken<TipsItem>()
    class TipsItemObjectTypeToken : TypeToken<TipsItem>()

    /**
     * 获取配置
     * @return 以配置 key 为键、TipsItem 为值的映射；其中几项特殊配置会先被解析并保存
     */
    suspend fun fetchConfig(): Map<String, TipsItem> {
        val url = buildStaticUrl("config/get", segment = "")
        val httpMethod = HttpMethod.Get
        val formParams = HttpRequestBuilder()
        /**
         * The response is a raw key-to-JsonElement map, so each value's shape has to be checked
         * before it is parsed.
         */
        val data = request(url, httpMethod, ConfigTypeToken(), formParams, false)
        /**
         * A string value holds serialized JSON and is parsed from asString; an object is turned
         * back into text with toString first. Arrays and JSON null match neither branch, so config
         * stays null and nothing is stored.
         */
        data["channel_tags"]?.let {
            var config: ChannelTagsConfig? = null
            if (it is JsonPrimitive) {
                // A JsonParseException from any of these special-key parses is not caught and
                // leaves fetchConfig.
                config = BitmapSaver.gson().fromJson(it.asString, ChannelTagsTypeToken().type)
            }else if (it is JsonObject) {
                config = BitmapSaver.gson().fromJson(it.toString(), ChannelTagsObjectTypeToken().type)
            }
            config?.let {
                TipsHelper.setChannelTagsConfig(it)
            }
        }
        data["home_page"]?.let{
            var config: HintContex? = null
            if (it is JsonPrimitive) {
                config = BitmapSaver.gson().fromJson(it.asString, HintContexTypeToken().type)
            }else if (it is JsonObject) {
                config = BitmapSaver.gson().fromJson(it.toString(), HintContexObjectTypeToken().type)
            }
            config?.let {
                TipsHelper.setHintContext(it)
            }
        }
        data["place_holders"]?.let {
            var config: PlaceHoldersConfig? = null
            if (it is JsonPrimitive) {
                config = BitmapSaver.gson().fromJson(it.asString, PlaceHoldersTypeToken().type)
            }else if (it is JsonObject) {
                config = BitmapSaver.gson().fromJson(it.toString(), PlaceHoldersObjectTypeToken().type)
            }
            config?.let {
                TipsHelper.setPlaceHoldersConfig(it)
            }
        }
        data["player_error_report"]?.let {
            var config: PlayerErrorReportConfig? = null
            if (it is JsonPrimitive) {
                config = BitmapSaver.gson().fromJson(it.asString, PlayerErrorReportTypeToken().type)
            }else if (it is JsonObject) {
                config = BitmapSaver.gson().fromJson(it.toString(), PlayerErrorReportObjectTypeToken().type)
            }
            // Unlike the other keys, a value of the wrong shape still installs a default
            // PlayerErrorReportConfig.
            config = config?: PlayerErrorReportConfig()
            SwitchConfigCenter.setConfig(config)
        }?: run {
            SwitchConfigCenter.setConfig(PlayerErrorReportConfig())
        }
        // 每一项都按 TipsItem 解析，无法解析的给默认值
        var ret = data.mapValues {
            if (it.value is JsonPrimitive) {
                try {
                    BitmapSaver.gson().fromJson<TipsItem>(it.value.asString, TipsItemTypeToken().type)
                } catch (e: JsonParseException) {
                    TipsItem()
                }
            }else if (it.value is JsonObject) {
                BitmapSaver.gson().fromJson<TipsItem>(it.value.toString(), TipsItemObjectTypeToken().type)
            }else {
                TipsItem()
            }
        }
        return ret
    }

    // ===== 设备上报接口 =====

    class DeviceInfoTypeToken : TypeToken<ApiResp<JsonElement>>()

    /**
     * 上报设备信息
     * @param fcmToken 推送注册 id，为空时不附带
     */
    suspend fun reportDeviceInfo(fcmToken: String?): JsonElement {
        val url = buildStaticUrl("deviceinfo/report", segment = "")
        val httpMethod = HttpMethod.Post
        val formParams = HttpRequestBuilder()
        /**
         * A null token sends no multipart body. Otherwise registration_type is always 1.
         */
        fcmToken?.let { token ->
            formParams.setMultipartBody(
                    "registration_id" to token,
                    "registration_type" to 1
            )
        }
        return request(url, httpMethod, DeviceInfoTypeToken(), formParams, false)
    }

    // ===== 节目举报接口 =====

    class ReportLabelListTypeToken : TypeToken<ApiResp<List<ReportLabel>>>()
    class ReportAddTypeToken : TypeToken<ApiResp<Boolean>>()
    class ReportTipTypeToken : TypeToken<ApiResp<Boolean>>()
    suspend fun listReports(
    ): List<ReportLabel> {
        /**
         * Lists the report categories a user can pick for a program.
         */
        val url = buildStaticUrl("list", segment = "reports/")
        val httpMethod = HttpMethod.Get
        val formParams = HttpRequestBuilder()
        return request(url, httpMethod, ReportLabelListTypeToken(), formParams, false)
    }

    suspend fun addReport(
        programId: Long,
        typeIds: Set<Int>
    ): Boolean {
        val url = buildStaticUrl("add", segment = "reports/")
        val httpMethod = HttpMethod.Post
        val formParams = HttpRequestBuilder()
        // The whole typeIds set goes in as one field value, so an empty set is still sent.
        formParams.setMultipartBody(
            "program_id" to programId,
            "report_type_ids" to typeIds,  // 多个类型ID提交
        )
        return request(url, httpMethod, ReportAddTypeToken(), formParams, false)
    }

    // ===== 举报反馈接口 =====
    suspend fun reportTip(type: TipKind): Boolean {
        // Sends the TipKind's str value as the only form field.
        val url = buildStaticUrl("tips/report", segment = "")
        val httpMethod = HttpMethod.Post
        val formParams = HttpRequestBuilder()
        formParams.setMultipartBody("type" to type.str)
        return request(url, httpMethod, ReportTipTypeToken(), formParams, false)
    }

    suspend fun reportWebShare() {
        // Uses the shared client directly, so the body is not decoded through a TypeToken and is
        // only logged.
        val httpClient = BaseApi.httpClient
        val formParams = HttpRequestBuilder()
        val httpMethod = HttpMethod.Post
        formParams.method = httpMethod
        // baseOr picks the host, with the given address as its fallback.
        formParams.url(baseOr("https://prod-share.radio.example") + "/api/blessing_2026/api/v1/track")
        // uid is sent as text, and fr takes whatever NewYearShare.source holds at call time.
        formParams.setMultipartBody(
            "uid" to UserProfile.uid.toString(),
            "event" to "share_success",
            "fr" to NewYearShare.source
        )
        formParams.method = httpMethod
        // Network errors are not caught and reach the caller. The response status is not checked
        // before the body is read.
        val response = HttpStatement(formParams, httpClient).execute()
        AppLogger.logDebug("reportWebShare", response.bodyAsText())
    }

    override fun baseUrl(): String {
        TODO("Not yet implemented")
    }

}
