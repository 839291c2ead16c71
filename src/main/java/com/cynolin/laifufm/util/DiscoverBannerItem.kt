package com.cynolin.laifufm.util

import keep.KeepInstances

/**
 * All three fields are required non-null strings with no defaults.
 */
@KeepInstances
class DiscoverBannerItem(
    val imageUrl: String,
    val routeTarget: String,
    val bannerId: String
)
