/*
 * Gson type token for deserializing an ApiResp<Boolean> delete result.
 */
package com.cynolin.laifufm.api;

import com.google.gson.reflect.TypeToken;

public final class DeleteFromTalviNixResponseType extends TypeToken<ApiResp<Boolean>> {
}
