/*
 * Gson type token for ApiResp<DiscoverProgramListResp> from all_listen.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.util.DiscoverProgramListResp;
import com.google.gson.reflect.TypeToken;

public final class DiscoverAllListenResponseType extends TypeToken<ApiResp<DiscoverProgramListResp>> {
}
