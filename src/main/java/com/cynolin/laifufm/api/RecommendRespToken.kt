/*
 * Gson TypeToken that keeps ApiResp<RecV2Resp> for parsing recommendation responses.
 */
package com.cynolin.laifufm.api

import com.cynolin.laifufm.util.RecV2Resp
import com.google.gson.reflect.TypeToken

class RecommendRespToken: TypeToken<ApiResp<RecV2Resp>>()
