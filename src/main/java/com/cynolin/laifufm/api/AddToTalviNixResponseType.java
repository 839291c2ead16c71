/*
 * Gson type token for deserializing an ApiResp<Boolean> add result.
 */
package com.cynolin.laifufm.api;

import com.google.gson.reflect.TypeToken;

public final class AddToTalviNixResponseType extends TypeToken<ApiResp<Boolean>> {
}
