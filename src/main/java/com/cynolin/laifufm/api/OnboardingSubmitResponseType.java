/*
 * Gson type token for an ApiResp<Boolean> onboarding submit result.
 */
package com.cynolin.laifufm.api;

import com.google.gson.reflect.TypeToken;

public final class OnboardingSubmitResponseType extends TypeToken<ApiResp<Boolean>> {
}
