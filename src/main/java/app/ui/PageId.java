/*
 * Enumerates page identifiers, each constant carrying a fixed integer id read through getId.
 */
package app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PageId {
    Unknown(0),
    Home(1),
    DiscoverHotTabPage(2),
    SearchPage(3),
    SearchResult(4),
    LaterListen(5),
    /**
     * Ids do not follow declaration order: Album carries 9 ahead of MyStar's 7, and no constant
     * carries 6, so look pages up by getId, not ordinal().
     */
    Album(9),
    MyStar(7),
    History(8),
    ListenScene(10),
    AllListen(11),
    Subscribe(12),
    DiscoverTab(13),
    SubscribeSecond(14),
    LockScreen(15),
    CreationExcellentMaster(16);

    private static final EnumEntries<PageId> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final int id;

    PageId(int i) {
        this.id = i;
    }

    public static EnumEntries<PageId> getEntries() {
        return $ENTRIES;
    }

    public final int getId() {
        return this.id;
    }
}
