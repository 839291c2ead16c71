/*
 * Gson reads the JSON key album_id into albumId; success defaults to false.
 */
package com.cynolin.laifufm.util

import com.google.gson.annotations.SerializedName

data class SaveCoverResp(
    val success: Boolean = false,
    @SerializedName("album_id")
    val albumId: Long = 0,
)
