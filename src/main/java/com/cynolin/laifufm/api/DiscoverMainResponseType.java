/*
 * Gson type token for ApiResp<DiscoverMainResp> from the discover main call.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.util.DiscoverMainResp;
import com.google.gson.reflect.TypeToken;

public final class DiscoverMainResponseType extends TypeToken<ApiResp<DiscoverMainResp>> {
}
