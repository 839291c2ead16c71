/*
 * Wraps a failed request's exception, prefixing its message with the request and the original
 * exception type.
 */
package com.cynolin.laifufm.api

class NetError(
    val case: Exception,
    val request: String) : Exception("request=$request | ${case::class.simpleName}: ${case.message}", case) {
    fun errorMsg() = message ?: "$request  ${case.message},${case::class.simpleName}"
}
