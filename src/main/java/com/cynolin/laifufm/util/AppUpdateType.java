/*
 * Update levels: forced, normal, or none.
 */
package com.cynolin.laifufm.util;

@androidx.annotation.Keep
public enum AppUpdateType {
    FORCE,
    NORMAL,
    NO;

    /**
     * Built once from values(), so getEntries returns the same list on every call.
     */
    private static final kotlin.enums.EnumEntries<AppUpdateType> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries<AppUpdateType> getEntries() {
        return entries;
    }
}
