/*
 * Gson TypeToken that keeps the generic type ApiResp<ChannelList> for deserialization.
 */
package com.cynolin.laifufm.api

import com.cynolin.laifufm.util.ChannelList
import com.google.gson.reflect.TypeToken

class ChannelListToken : TypeToken<ApiResp<ChannelList>>()
