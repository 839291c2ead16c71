/*
 * Groups one discover response's content tabs, scene categories, banner, hot albums and program
 * sections; of these, only creationExcellentPrograms may be null.
 */
package com.cynolin.laifufm.util

import androidx.annotation.Keep

@Keep
class DiscoverMainResp(
    val contentTabs: List<DiscoverContentTab>,
    val sceneCategorys: DiscoverSceneCategorySection,
    val allListenPrograms: DiscoverProgramSection,
    val banner: DiscoverBannerSection,
    val creationExcellentPrograms: DiscoverProgramSection?,
    val excellentPrograms: DiscoverProgramSection,
    val hotAlbums: DiscoverAlbumSection
)
