/*
 * Gson type token for ApiResp<DiscoverContentTabResp> from content_tab.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.util.DiscoverContentTabResp;
import com.google.gson.reflect.TypeToken;

public final class DiscoverContentTabResponseType extends TypeToken<ApiResp<DiscoverContentTabResp>> {
}
