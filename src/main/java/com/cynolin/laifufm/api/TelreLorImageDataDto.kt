/*
 * Response payload that holds one URL, read from JSON key share_image_url.
 */
package com.cynolin.laifufm.api

import com.google.gson.annotations.SerializedName

data class TelreLorImageDataDto(
    @SerializedName("share_image_url")
    val shareImageUrl: String
)
