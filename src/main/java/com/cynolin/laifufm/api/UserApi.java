/*
 * Singleton client for user endpoints under user/, plus onboarding calls that pass v2/onboarding/
 * instead of the base path. Each method builds a URL, picks a Gson type token and fills
 * RequestParams before calling requestSuspend. Onboarding index and personalization use GET with
 * plain fields. Submit and the three setting updates POST multipart bodies. The nickname, mute and
 * play-speed updates all hit the same user/update path, each sending only its own field, and their
 * replies stay raw JsonElement.
 */
package com.cynolin.laifufm.api;

import request.FormFieldUtil;
import request.RequestParams;

import http.RequestSpec;

import com.cynolin.laifufm.ui.onboarding.OnboardingStep;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import core.ParseResultFactory;

import boxing.Boxing;

import coroutines.Continuation;

public final class UserApi extends BaseApi {
    public static final UserApi INSTANCE = new UserApi();

    public UserApi() {
        super(null);
    }

    @Override
    public String getBasePath() {
        return "user/";
    }

    /**
     * The flags are encoded differently: is_vui goes out as the integer 1 or 0, while
     * is_skip_create goes out as a boxed Boolean. For example, isVui true with skipCreate false
     * sends is_vui=1 and is_skip_create=false. The page_id comes from onboardingStep.getPageId().
     */
    public final Object fetchOnboardingIndex(OnboardingStep onboardingStep, boolean isVui, boolean skipCreate, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "index", "v2/onboarding/");
        TypeToken responseType = new OnboardingIndexResponseType();
        RequestParams params = new RequestParams();
        FormFieldUtil.addField(params, "page_id", Boxing.boxInt(onboardingStep.getPageId()));
        FormFieldUtil.addField(params, "is_vui", Boxing.boxInt(isVui ? 1 : 0));
        FormFieldUtil.addField(params, "is_skip_create", Boxing.boxBoolean(skipCreate));
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.get(), responseType, params, false, continuation);
    }

    public final Object fetchPersonalization(Continuation continuation) {
        String url = BaseApi.buildUrl(this, "personalization", getBasePath());
        TypeToken responseType = new PersonalizationResponseType();
        RequestParams params = new RequestParams();
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.get(), responseType, params, false, continuation);
    }

    /**
     * Posts page_id from the step, along with the caller's list as the info part.
     */
    public final Object submitOnboarding(OnboardingStep onboardingStep, List list, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "submit", "v2/onboarding/");
        TypeToken responseType = new OnboardingSubmitResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setMultipartBody(params, ParseResultFactory.create("page_id", Boxing.boxInt(onboardingStep.getPageId())), ParseResultFactory.create("info", list));
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }

    /**
     * Posts only the nickname field to user/update.
     */
    public final Object updateNickname(String nickname, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "update", getBasePath());
        TypeToken responseType = new UpdateNicknameResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setMultipartBody(params, ParseResultFactory.create("nickname", nickname));
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }

    /**
     * Posts only the mute field to user/update, as a boxed Boolean.
     */
    public final Object updateMute(boolean mute, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "update", getBasePath());
        TypeToken responseType = new UpdateMuteResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setMultipartBody(params, ParseResultFactory.create("mute", Boxing.boxBoolean(mute)));
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }

    /**
     * Posts only play_speed to user/update, boxed as a Float.
     */
    public final Object updatePlaySpeed(float playSpeed, Continuation continuation) {
        String url = BaseApi.buildUrl(this, "update", getBasePath());
        TypeToken responseType = new UpdatePlaySpeedResponseType();
        RequestParams params = new RequestParams();
        INSTANCE.setMultipartBody(params, ParseResultFactory.create("play_speed", Boxing.boxFloat(playSpeed)));
        return BaseApi.requestSuspend(this, url, RequestSpec.Companion.post(), responseType, params, false, continuation);
    }
}
