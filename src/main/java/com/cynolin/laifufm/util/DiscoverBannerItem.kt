/*
 * Holds a banner's image url, route target and banner id, all required strings.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverBannerItem(
    val imageUrl: String,
    val routeTarget: String,
    val bannerId: String
)
