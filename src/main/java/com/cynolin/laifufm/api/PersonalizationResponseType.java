/*
 * Gson type token for ApiResp<UserPrefs> from the personalization call.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.util.UserPrefs;
import com.google.gson.reflect.TypeToken;

public final class PersonalizationResponseType extends TypeToken<ApiResp<UserPrefs>> {
}
