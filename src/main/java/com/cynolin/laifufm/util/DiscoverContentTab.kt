/*
 * Pairs a tab key with its title; DiscoverMainResp carries a list of these as contentTabs.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverContentTab(
    val key: String,
    val title: String
)
