/*
 * Gson type token for a paged ApiResp of HomeRecommend items from the list call.
 */
package com.cynolin.laifufm.api;

import com.cynolin.laifufm.util.HomeRecommend;
import com.cynolin.laifufm.util.PageRespV2;
import com.google.gson.reflect.TypeToken;

public final class TalviNixListResponseType extends TypeToken<ApiResp<PageRespV2<HomeRecommend>>> {
}
