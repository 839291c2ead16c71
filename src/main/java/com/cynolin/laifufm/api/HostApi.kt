/*
 * Wraps the server's host endpoints as suspend functions on one shared object. Every request
 * method builds an HttpRequestBuilder carrying query parameters, a JSON body or a multipart body.
 * It then passes that builder, a URL from buildUrl, an HTTP method and a TypeToken to
 * requestSuspend, inherited from BaseApi, which yields the typed payload. Each private TypeToken
 * subclass pins the full generic type of the ApiResp envelope, which Gson needs because type
 * arguments are erased at runtime. Three methods are plain aliases of others, and only inviteHost
 * does more than its request, signalling VoiceInviteManager after success.
 */
package com.cynolin.laifufm.api

import com.cynolin.laifufm.util.AllHostResp
import com.cynolin.laifufm.util.HostIdType
import com.cynolin.laifufm.util.HostInfo
import com.cynolin.laifufm.util.HostInfoEdit
import com.cynolin.laifufm.util.PageMetaData
import com.cynolin.laifufm.util.ShareInfo
import com.cynolin.laifufm.util.VoiceCheck
import com.google.gson.reflect.TypeToken
import app.host.VoiceInviteManager
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

object HostApi : BaseApi() {
    override fun basePath(): String {
        return "host/"
    }

    /**
     * 保存主持人信息
     */
    suspend fun saveHostInfo(info: HostInfoEdit): HostIdType {
        // The type argument names the unwrapped payload while the token describes the ApiResp
        // around it, so both must name the same type, HostIdType here.
        return requestSuspend<HostIdType>(
            url = buildUrl("save"),
            method = HttpMethod.Post,
            responseType = HostIdResponseType(),
            params = HttpRequestBuilder().apply { setJsonBody(info) }
        )
    }

    /**
     * Subclassing TypeToken keeps ApiResp<HostIdType> in the superclass signature, where Gson can
     * read it despite erasure; the other private token classes follow the same pattern for their
     * payloads.
     */
    private class HostIdResponseType : TypeToken<ApiResp<HostIdType>>()

    /**
     * 获取所有主持人信息
     */
    suspend fun getAllHosts(): AllHostResp {
        return requestSuspend<AllHostResp>(
            url = buildUrl("get_all"),
            method = HttpMethod.Get,
            responseType = AllHostsResponseType(),
            params = HttpRequestBuilder()
        )
    }

    private class AllHostsResponseType : TypeToken<ApiResp<AllHostResp>>()

    /**
     * 获取所有我的主持人信息
     */
    suspend fun getMyHosts(): AllHostResp {
        /**
         * Same AllHostResp shape and empty request as getAllHosts; only the endpoint differs, and
         * it uses its own token class.
         */
        return requestSuspend<AllHostResp>(
            url = buildUrl("get_my_hosts"),
            method = HttpMethod.Get,
            responseType = MyHostsResponseType(),
            params = HttpRequestBuilder()
        )
    }

    /**
     * Delegates straight to getAllHosts with no extra behaviour.
     */
    suspend fun getHostList() = getAllHosts()

    private class MyHostsResponseType : TypeToken<ApiResp<AllHostResp>>()

    /**
     * 向用户传送我的主持人
     */
    suspend fun shareHost(type: HostIdType): ShareInfo {
        return requestSuspend<ShareInfo>(
            url = buildUrl("share"),
            method = HttpMethod.Post,
            responseType = ShareHostResponseType(),
            params = HttpRequestBuilder().apply { setJsonBody(type) }
        )
    }

    private class ShareHostResponseType : TypeToken<ApiResp<ShareInfo>>()

    /**
     * 获取主持人信息
     */
    suspend fun getHost(hostId: Long): HostInfoEdit {
        /**
         * The payload is a map keyed by name and only "host" is kept: for a payload of {"host":
         * {...}} that HostInfoEdit is returned, while a missing or null "host" makes the !! throw
         * NullPointerException instead of returning null.
         */
        return requestSuspend<Map<String, HostInfoEdit>>(
            url = buildUrl("get"),
            method = HttpMethod.Get,
            responseType = HostEditMapResponseType(),
            params = HttpRequestBuilder().apply {
                parameter("host_id", hostId)
            }
        )["host"]!!
    }

    private class HostEditMapResponseType : TypeToken<ApiResp<Map<String, HostInfoEdit>>>()

    /**
     * 选择主持人接口
     */
    suspend fun selectHosts(hosts: List<HostInfo>): Boolean {
        return requestSuspend<Boolean>(
            url = buildUrl("select"),
            method = HttpMethod.Post,
            responseType = SelectHostsResponseType(),
            params = HttpRequestBuilder().apply {
                // Each HostInfo is reduced with toIdType, so only the id form of the chosen hosts
                // is sent under "hosts_selected".
                setMultipartBody(
                    "hosts_selected" to hosts.map { it.toIdType() }
                )
            }
        )
    }

    /**
     * Delegates straight to selectHosts.
     */
    suspend fun saveSelectedHosts(hosts: List<HostInfo>) = selectHosts(hosts)

    private class SelectHostsResponseType : TypeToken<ApiResp<Boolean>>()

    /**
     * 删除主持人接口
     */
    suspend fun deleteHost(type: HostIdType): Boolean {
        return requestSuspend<Boolean>(
            url = buildUrl("delete"),
            method = HttpMethod.Post,
            responseType = DeleteHostResponseType(),
            params = HttpRequestBuilder().apply {
                setJsonBody(type)
            }
        )
    }

    private class DeleteHostResponseType : TypeToken<ApiResp<Boolean>>()

    /**
     * 创建主持人指引隐藏
     */
    suspend fun hideHostGuide(): Boolean {
        return requestSuspend<Boolean>(
            url = buildUrl("page/create_host_guide/hide", ""),
            method = HttpMethod.Post,
            responseType = HostGuideHideResponseType(),
            params = HttpRequestBuilder()
        )
    }

    private class HostGuideHideResponseType : TypeToken<ApiResp<Boolean>>()

    /**
     * 获取页面metadata
     */
    suspend fun getPageMetaData(pageId: Int): PageMetaData {
        return requestSuspend<PageMetaData>(
            url = buildUrl("page/meta_data", ""),
            method = HttpMethod.Get,
            responseType = PageMetaDataResponseType(),
            params = HttpRequestBuilder().apply {
                parameter("page_id", pageId)
            }
        )
    }

    /**
     * Delegates straight to getPageMetaData.
     */
    suspend fun getPageMeta(pageId: Int) = getPageMetaData(pageId)

    private class PageMetaDataResponseType : TypeToken<ApiResp<PageMetaData>>()

    /**
     * 接收主持人分享
     */
    suspend fun receiveShare(shareUuid: String): Boolean {
        return requestSuspend<Boolean>(
            url = buildUrl("receive"),
            method = HttpMethod.Post,
            responseType = ReceiveShareResponseType(),
            params = HttpRequestBuilder().apply {
                setMultipartBody(
                    "share_uuid" to shareUuid
                )
            }
        )
    }

    private class ReceiveShareResponseType : TypeToken<ApiResp<Boolean>>()

    /**
     * 邀请接收主持人
     */
    suspend fun inviteHost(type: HostIdType): ShareInfo {
        return requestSuspend<ShareInfo>(
            url = buildUrl("invite" , "voice/record/"),
            method = HttpMethod.Post,
            responseType = ShareInfoResponseType(),
            params = HttpRequestBuilder().apply {
                setJsonBody(type)
            }
        ).also {
            // 数据变了广播
            VoiceInviteManager.getAcceptChannel().emit(Unit)
        }
    }

    private class ShareInfoResponseType : TypeToken<ApiResp<ShareInfo>>()

    /**
     * 获取主持人服务情况
     */
    suspend fun checkVoice(): VoiceCheck {
        return requestSuspend<VoiceCheck>(
            url = buildUrl("check" , "voice/record/"),
            method = HttpMethod.Get,
            responseType = VoiceCheckResponseType(),
            params = HttpRequestBuilder()
        )
    }
    private class VoiceCheckResponseType : TypeToken<ApiResp<VoiceCheck>>()

    /**
     * 接收邀请主持人
     */
    suspend fun receiveInvite(
        inviteId: Long?,
        isReceive: Boolean
    ): HostInfoEdit?{
        /**
         * Unlike getHost there is no !!, so a missing "host" key and a null value both yield null.
         * inviteId is forwarded as given, null included.
         */
        return requestSuspend<Map<String, HostInfoEdit?>>(
            url = buildUrl("receive", "voice/record/"),
            method = HttpMethod.Post,
            responseType = ReceiveInviteResponseType(),
            params = HttpRequestBuilder().apply {
                setMultipartBody(
                    "invite_id" to inviteId,
                    "is_receive" to isReceive
                )
            }
        )["host"]
    }

    private class ReceiveInviteResponseType : TypeToken<ApiResp<Map<String, HostInfoEdit?>>>()
}
