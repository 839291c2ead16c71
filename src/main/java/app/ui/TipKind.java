/*
 * Lists tip kinds, each mapped to a fixed string key that getStr returns.
 */
package app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TipKind {
    VA("va"),
    SEARCH("search"),
    /**
     * Keys need not match constant names; for example, RECV2 maps to "recommend_poll" and
     * CUSTOM_HOST to "clone_timbre", so compare against getStr, not name().
     */
    RECV2("recommend_poll"),
    DEEP_DIVE("deepdive"),
    SHOWNOTES_TIP("shownotes_tip"),
    TRANSLATE("translate"),
    EXPLORE("explore"),
    SETTIME("set_timer"),
    CUSTOM_HOST("clone_timbre"),
    ALBUM_SEQ("album_play_sequence"),
    LATER_LISTEN("later_play"),
    NewYearBanner("blessing_2026"),
    CoffeeCustom("customize_personalized_tech_mc"),
    MuteTip("mute_tip"),
    StartGenerateGuideTip("start_generate_guide_tip"),
    FinishGenerateGuideTip("finish_generate_guide_tip");

    /**
     * Built once from values() and returned by every getEntries call.
     */
    private static final EnumEntries<TipKind> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String str;

    TipKind(String str) {
        this.str = str;
    }

    public static EnumEntries<TipKind> getEntries() {
        return $ENTRIES;
    }

    public final String getStr() {
        return this.str;
    }
}
