/*
 * Generic response envelope implementing IApiResp: an integer code, a message read from the JSON
 * key "msg", and an optional typed payload.
 */
package com.cynolin.laifufm.api

import com.github.dravedor.utils.ext.IApiResp
import com.google.gson.annotations.SerializedName

class ApiResp<T>(
    override val code: Int = 0,
    @SerializedName("msg")
    override val message: String? = null,
    override val data: T? = null,
): IApiResp<T> {
    /**
     * Success means the code is exactly zero; any other code counts as failure.
     */
    override val isOk: Boolean
        get() = code == 0

    override fun msgNonNull(): String = super.msgNonNull()
}
