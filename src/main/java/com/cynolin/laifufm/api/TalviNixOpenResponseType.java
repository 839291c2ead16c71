/*
 * Gson type token for ApiResp<PlaySequenceResp> from opening a program.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.util.PlaySequenceResp;
import com.google.gson.reflect.TypeToken;

public final class TalviNixOpenResponseType extends TypeToken<ApiResp<PlaySequenceResp>> {
}
