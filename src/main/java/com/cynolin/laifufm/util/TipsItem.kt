/*
 * Server tip with a type, a remaining count, and optional URLs and guide texts; isShow decides
 * whether it is displayed.
 */
package com.cynolin.laifufm.util

/**
 * 服务器返回提示
 * type 为 1 且 remain 为空或大于 0 时展示
 */
data class TipsItem(
    val type: Int = 0,
    val remain: Int? = null,
    val tips: String = "",
    val path: String? = null,
    val times: List<Long>? = null,
    val popupUrl: String? = null,
    val sidebarUrl: String? = null,
    val createProgramUrl: String? = null,
    val entranceUrl: String? = null,
    val discoverUrl: String? = null,
    val startGenerateGuideTip: String? = null,  // 开始生成引导
    val finishGenerateGuideTip: String? = null, // 结束生成引导
) {
    /**
     * For example, type 1 with remain 0 stays hidden, and type 2 is hidden whatever remain holds.
     */
    fun isShow() = type == 1 && (remain == null || remain!! > 0)
}
