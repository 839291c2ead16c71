/*
 * Kept wrapper around a list of banner items. The list is stored and returned as given, so null or
 * empty input passes through unchanged.
 */
package com.cynolin.laifufm.util;

import java.util.List;

@androidx.annotation.Keep
public final class DiscoverBannerSection {

    private final List<DiscoverBannerItem> items;
    public static final int $stable = 8;

    public DiscoverBannerSection(List<DiscoverBannerItem> items) {
        this.items = items;
    }

    public final List<DiscoverBannerItem> getItems() {
        return this.items;
    }
}
