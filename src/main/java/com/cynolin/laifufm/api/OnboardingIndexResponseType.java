/*
 * Gson type token for ApiResp<OnboardingInfo> from the onboarding index.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.util.OnboardingInfo;
import com.google.gson.reflect.TypeToken;

public final class OnboardingIndexResponseType extends TypeToken<ApiResp<OnboardingInfo>> {
}
