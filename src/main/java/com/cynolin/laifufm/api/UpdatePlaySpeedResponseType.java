/*
 * Gson type token that keeps the play-speed reply as a raw JsonElement.
 */
package com.cynolin.laifufm.api;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

public final class UpdatePlaySpeedResponseType extends TypeToken<ApiResp<JsonElement>> {
}
