package com.cynolin.laifufm.util;

@h.a_2
public enum AppUpdateType {
    FORCE,
    NORMAL,
    NO;

    /**
     * Built once from values(), so getEntries does not copy the array on each call.
     */
    private static final t7.a_2 entries = t7.b_2.a(values());

    public static t7.a_2 getEntries() {
        return entries;
    }
}
