package com.cynolin.laifufm.util

/**
 * 搜索请求参数
 */
data class SearchReq(
    val query: String? = null,
    val fields: List<String> = listOf("album", "program"),
    val albumParam: QueryParamObj? = null,
    val programParam: QueryParamObj? = null,
)
