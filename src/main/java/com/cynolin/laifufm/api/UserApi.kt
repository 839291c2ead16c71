package com.cynolin.laifufm.api

import com.cynolin.laifufm.ui.onboarding.OnboardingStep
import com.cynolin.laifufm.util.OnboardingInfo
import com.cynolin.laifufm.util.UserPrefs
import com.google.gson.JsonElement
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.http.HttpMethod

/**
 * User settings and onboarding calls. The onboarding calls use v2/onboarding/ rather than the
 * user/ base path.
 */
object UserApi : BaseApi(null) {

    override fun basePath(): String = "user/"

    /**
     * onboardingStep must be non-null, since its page id is sent as page_id. is_vui is sent as 0
     * or 1, while is_skip_create is sent as a boolean, so the two flags use different
     * encodings.
     */
    suspend fun fetchOnboardingIndex(onboardingStep: OnboardingStep, isVui: Boolean, skipCreate: Boolean): OnboardingInfo {
        val url = buildUrl("index", "v2/onboarding/")
        val params = HttpRequestBuilder()
        params.parameter("page_id", onboardingStep.pageId)
        params.parameter("is_vui", if (isVui) 1 else 0)
        params.parameter("is_skip_create", skipCreate)
        return requestSuspend(url, HttpMethod.Get, OnboardingIndexResponseType(), params, false)
    }

    /**
     * GET to user/personalization with no fields. The result parses as ApiResp<UserPrefs>.
     */
    suspend fun fetchPersonalization(): UserPrefs {
        val url = buildUrl("personalization", basePath())
        return requestSuspend(url, HttpMethod.Get, PersonalizationResponseType(), HttpRequestBuilder(), false)
    }

    /**
     * Posts the page id and the info list as multipart parts.
     */
    suspend fun submitOnboarding(onboardingStep: OnboardingStep, list: List<Any?>): Boolean {
        val url = buildUrl("submit", "v2/onboarding/")
        val params = HttpRequestBuilder()
        params.setMultipartBody("page_id" to onboardingStep.pageId, "info" to list)
        return requestSuspend(url, HttpMethod.Post, OnboardingSubmitResponseType(), params, false)
    }

    /**
     * updateNickname, updateMute and updatePlaySpeed share the update endpoint. Each call sends
     * only its own field, so the other settings are absent from that body.
     */
    suspend fun updateNickname(nickname: String): JsonElement {
        val url = buildUrl("update", basePath())
        val params = HttpRequestBuilder()
        params.setMultipartBody("nickname" to nickname)
        return requestSuspend(url, HttpMethod.Post, UpdateNicknameResponseType(), params, false)
    }

    suspend fun updateMute(mute: Boolean): JsonElement {
        val url = buildUrl("update", basePath())
        val params = HttpRequestBuilder()
        params.setMultipartBody("mute" to mute)
        return requestSuspend(url, HttpMethod.Post, UpdateMuteResponseType(), params, false)
    }

    /**
     * playSpeed is sent as a float, without any rounding here.
     */
    suspend fun updatePlaySpeed(playSpeed: Float): JsonElement {
        val url = buildUrl("update", basePath())
        val params = HttpRequestBuilder()
        params.setMultipartBody("play_speed" to playSpeed)
        return requestSuspend(url, HttpMethod.Post, UpdatePlaySpeedResponseType(), params, false)
    }
}
