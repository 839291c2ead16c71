package com.cynolin.laifufm.util

/**
 * 更新订阅内容返回体
 */
class SubscribeUpdatesResp (
    val cursor: String?,
    val list: List<HomeRecommend>
) {
}
