/*
 * Carries the share title, description, image and link strings as one Parcelable object.
 */
package com.cynolin.laifufm.util

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class ShareInfo(
    val title: String,
    val description: String,
    val imageUrl: String,
    val imageThumbnailUrl: String,
    val shareUrl: String,
    val shareImageUrl: String
): Parcelable
