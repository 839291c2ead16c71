/*
 * Gson type token for deserializing ApiResp<WsProgInfo> from chat creation.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.ui.voice.WsProgInfo;
import com.google.gson.reflect.TypeToken;

public final class CreateChatResponseType extends TypeToken<ApiResp<WsProgInfo>> {
}
