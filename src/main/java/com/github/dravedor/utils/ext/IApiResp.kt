package com.github.dravedor.utils.ext

/**
 * A server reply: a code (isOk tells success), a message and the data.
 */
interface IApiResp<T> {
    val code: Int
    val message: String?
    val data: T?
    val isOk: Boolean

    /** The message, or "" when the server gave none. */
    fun msgNonNull(): String = message ?: ""
}
