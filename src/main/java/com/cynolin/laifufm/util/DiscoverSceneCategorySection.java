/*
 * Kept wrapper around a list of scene category items. The list is stored and returned as given, so
 * null or empty input passes through unchanged.
 */
package com.cynolin.laifufm.util;

import java.util.List;

@androidx.annotation.Keep
public final class DiscoverSceneCategorySection {

    private final List<DiscoverSceneCategoryItem> items;
    public static final int $stable = 8;

    public DiscoverSceneCategorySection(List<DiscoverSceneCategoryItem> items) {
        this.items = items;
    }

    public final List<DiscoverSceneCategoryItem> getItems() {
        return this.items;
    }
}
