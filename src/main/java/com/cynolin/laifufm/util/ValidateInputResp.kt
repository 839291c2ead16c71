package com.cynolin.laifufm.util

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * validate_input: tags is the server's cleaned list, null keeps the tags sent.
 */
@Keep
class ValidateInputResp(
    @SerializedName("is_sensitive")
    private val sensitive: Boolean? = null,
    val errorToast: String? = null,
    val tags: List<TagItem>? = null,
) {
    fun isSensitive(): Boolean = sensitive == true
}
